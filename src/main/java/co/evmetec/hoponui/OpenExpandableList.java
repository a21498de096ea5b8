/*
 * Renders every group of a BaseExpandableListAdapter, each followed by all of its children, as
 * plain children of a LinearLayout, as if every group were expanded, so nothing collapses or
 * scrolls. Content is built only when the adapter reports a change. The observer then posts a
 * rebuild that removes all child views and asks the adapter for fresh views with no convertView.
 * The observing flag pairs registration with window attach and detach, so the observer is
 * registered at most once and is dropped while the view is off screen.
 */
package co.evmetec.hoponui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

public class OpenExpandableList extends LinearLayout {

    private BaseExpandableListAdapter mAdapter;
    /**
     * True exactly while dataSetObserver is registered with mAdapter.
     */
    private boolean observing;

    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // The rebuild is posted to the view's message queue, so it runs after onChanged
            // returns; several quick changes each queue their own full rebuild.
            OpenExpandableList.this.post(new Runnable() {
                @Override
                public void run() {
                    removeAllViewsInLayout();
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        // Every group and child is requested with isExpanded and isLastChild set
                        // to true and a null convertView, so a new view is made on each rebuild.
                        addView(mAdapter.getGroupView(i, true, null, OpenExpandableList.this));
                        for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
                            addView(mAdapter.getChildView(i, j, true, null, OpenExpandableList.this));
                        }
                    }
                }
            });

        }

    };

    public OpenExpandableList(Context context) {
        super(context);
    }

    public OpenExpandableList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenExpandableList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OpenExpandableList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Setting the adapter draws nothing by itself; views appear on the adapter's next data-change
     * notification.
     */
    public void setAdapter(BaseExpandableListAdapter adapter) {
        if (observing) {
            mAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(dataSetObserver);
        observing = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers after a detach, but only if an adapter was set earlier.
        if (mAdapter != null && !observing) {
            mAdapter.registerDataSetObserver(dataSetObserver);
            observing = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (observing) {
            mAdapter.unregisterDataSetObserver(dataSetObserver);
            observing = false;
        }
    }
}
