/*
 * Lays out every item of a RecyclerView.Adapter directly inside a LinearLayout, with no scrolling
 * or recycling, optionally separating items with an inflated divider layout. An RADataObserver
 * registered on the adapter rebuilds all child views synchronously when the adapter reports
 * onChanged; setAdapter alone does not fill the layout. The observer field is non-null exactly
 * while an observer is registered. Window attach and detach register and remove it, so a detached
 * layout stops listening.
 */
package co.evmetec.hoponui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

public class RALinearLayout extends LinearLayout {

    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private int mDividerLayoutRes;
    /**
     * Non-null exactly while registered on mAdapter; attach and detach rely on this to avoid
     * registering twice.
     */
    private RADataObserver adapterDataObserver;

    public RALinearLayout(Context context) {
        super(context);
    }

    public RALinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RALinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RALinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // The old observer is removed first, so the previous adapter can no longer rebuild this
        // layout.
        if (adapterDataObserver != null && mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(adapterDataObserver);
            adapterDataObserver = null;
        }
        // The unchecked cast lets the observer call onCreateViewHolder and onBindViewHolder with a
        // plain ViewHolder.
        mAdapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        if (adapterDataObserver == null && mAdapter != null) {
            adapterDataObserver = new RADataObserver();
            mAdapter.registerAdapterDataObserver(adapterDataObserver);
        }
    }

    /**
     * Takes effect on the next rebuild; 0 means no dividers.
     */
    public void setDividerLayout(int dividerLayoutId) {
        this.mDividerLayoutRes = dividerLayoutId;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapterDataObserver != null && mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(adapterDataObserver);
            adapterDataObserver = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAdapter != null && adapterDataObserver == null) {
            adapterDataObserver = new RADataObserver();
            mAdapter.registerAdapterDataObserver(adapterDataObserver);
        }
    }

    class RADataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Clears every child, dividers included, before rebuilding from position 0.
            removeAllViewsInLayout();

            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                // A new holder is created for each item with view type 0; the adapter's item view
                // types are not consulted.
                RecyclerView.ViewHolder viewHolder = mAdapter.onCreateViewHolder(RALinearLayout.this, 0);
                mAdapter.onBindViewHolder(viewHolder, i);
                addView(viewHolder.itemView);
                // A divider follows every item except the last. Three items give item, divider,
                // item, divider, item. Inflating with this layout as parent attaches the divider
                // directly.
                if (mAdapter.getItemCount() > i + 1 && mDividerLayoutRes != 0) {
                    // divider goes between items, not after the last one
                    View.inflate(getContext(), mDividerLayoutRes, RALinearLayout.this);
                }
            }
        }


    }
}
