/*
 * getItemOffsets reserves space below each row, and above the first when asked, and onDraw paints
 * the drawable into exactly that space. The two methods must therefore agree on the height and on
 * which positions get a divider, so both use dividerHeight and hasDividerBelow. With a null
 * drawable neither of them does anything.
 */
package co.evmetec.hoponui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as a horizontal divider between the rows of a vertical RecyclerView,
 * optionally above the first row and below the last one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean showFirstDivider;
    private final boolean showLastDivider;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        this.divider = divider;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    private int dividerHeight() {
        // A drawable with no intrinsic height (a plain colour) still draws one pixel.
        return divider == null ? 0 : Math.max(1, divider.getIntrinsicHeight());
    }

    /**
     * Every row but the last gets a divider below it, and the last gets one only with
     * showLastDivider. For example, with 3 items, positions 0 and 1 get one, and position 2 gets
     * one only if the flag is set.
     */
    private boolean hasDividerBelow(int position, int itemCount) {
        return position < itemCount - 1 || showLastDivider;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A child that is being removed has no adapter position, so it gets no offset.
        if (divider == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        int height = dividerHeight();
        if (position == 0 && showFirstDivider) {
            outRect.top = height;
        }
        // The count comes from the state rather than from the attached children, so the last row
        // is found by its position even while rows beyond it are off screen.
        if (hasDividerBelow(position, state.getItemCount())) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = dividerHeight();
        int itemCount = state.getItemCount();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the translation keeps the divider attached to its row while an item animation
            // moves the row.
            int translation = Math.round(child.getTranslationY());
            if (position == 0 && showFirstDivider) {
                // The first divider ends where the row's top margin begins, which fills the space
                // reserved as outRect.top.
                int bottom = child.getTop() - params.topMargin + translation;
                divider.setBounds(left, bottom - height, right, bottom);
                divider.draw(c);
            }
            if (hasDividerBelow(position, itemCount)) {
                // The divider starts below the row's bottom margin, in the space reserved as
                // outRect.bottom.
                int top = child.getBottom() + params.bottomMargin + translation;
                divider.setBounds(left, top, right, top + height);
                divider.draw(c);
            }
        }
    }
}
