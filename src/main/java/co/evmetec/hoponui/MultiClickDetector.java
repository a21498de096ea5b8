package co.evmetec.hoponui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

/**
 * Counts clicks per view id inside a 5 s window. Views sharing an id, including views without one,
 * share a counter.
 */
public class MultiClickDetector {

    private static final long MULTI_CLICK_TIME = 5000;

    private final int clicksToDetected;
    private OnMultiClickListener onMultiClickListener;
    private SparseIntArray sparseIntArray;
    private SparseArray<Long> sparseLongArray;

    public MultiClickDetector(int clicksToDetected, OnMultiClickListener onMultiClickListener) {
        this.clicksToDetected = clicksToDetected;
        this.onMultiClickListener = onMultiClickListener;
        this.sparseIntArray = new SparseIntArray();
        this.sparseLongArray = new SparseArray<>();
    }

    public void onClick(View view) {
        int clickCount = sparseIntArray.get(view.getId(), 0);
        long lastClickTime = sparseLongArray.get(view.getId(), 0L);
        // The window starts at the first click of a burst, because the time is stored only on
        // reset. With clicksToDetected = 3, clicks set the count to 1 and 2, and the 3rd
        // click fires.
        if (System.currentTimeMillis() - lastClickTime < MULTI_CLICK_TIME) {
            if (++clickCount >= clicksToDetected) {
                sparseIntArray.put(view.getId(), 0);
                // The count resets, but the window start does not, so further clicks still count
                // against the old start time.
                onMultiClickListener.OnMultiClick(view);
            } else {
                sparseIntArray.put(view.getId(), clickCount);
            }
        } else {
            sparseIntArray.put(view.getId(), 1);
            sparseLongArray.put(view.getId(), System.currentTimeMillis());
        }
    }

    public interface OnMultiClickListener {
        void OnMultiClick(View view);
    }
}
