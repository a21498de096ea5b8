package co.evmetec.hoponui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Draws an optional source drawable with a pulsing ring on top. The ring animates only after
 * startDetectionAnimation, and only while the view is attached to a window.
 */
public class DetectorView extends View {
    private int mRingColor = Color.RED;
    private float mRingDimension = 0;

    private Drawable mSrcDrawable;

    private RingDrawable mRingDrawable;
    private ObjectAnimator objectAnimator;

    private boolean shouldAnimate;

    public DetectorView(Context context) {
        super(context);
        init(null, 0);
    }

    public DetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DetectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DetectorView, defStyle, 0);

        mRingColor = a.getColor(R.styleable.DetectorView_ringColor, mRingColor);
        mRingDimension = a.getDimension(R.styleable.DetectorView_ringSize, mRingDimension);

        if (a.hasValue(R.styleable.DetectorView_src)) {
            mSrcDrawable = a.getDrawable(R.styleable.DetectorView_src);
            if (mSrcDrawable != null) {
                // The callback lets the drawable invalidate and schedule through this view.
                mSrcDrawable.setCallback(this);
            }
        }
        // All values are read before this line, because the TypedArray must not be used after
        // recycle.
        a.recycle();


        // Attaching to a window alone never starts the animation; only startDetectionAnimation
        // sets this flag.
        shouldAnimate = false;


        // Ring drawable
        mRingDrawable = new RingDrawable(mRingDimension, mRingColor);
        // Without the callback, progress changes on the ring would not redraw this view.
        // verifyDrawable below accepts this drawable so its invalidations are honoured.
        mRingDrawable.setCallback(this);
        // The ring starts at 1, the peak of the 0 to 1 to 0 pulse.
        mRingDrawable.setProgress(1f);

        // Ring animator
        objectAnimator = ObjectAnimator.ofFloat(mRingDrawable, "progress", 0f, 1f, 0f);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // The path is symmetric, so reversing repeats the same pulse with no jump between cycles.
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.setDuration(2000);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resume only if detection was requested before detaching, and never in the layout editor
        // preview.
        if (!shouldAnimate || isInEditMode())
            return;
        // The isRunning check keeps a running pulse from restarting at 0.
        if (objectAnimator != null && !objectAnimator.isRunning()) {
            objectAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode())
            return;
        if (objectAnimator != null) {
            // The animator stops while detached, but shouldAnimate is kept so reattaching resumes
            // the pulse.
            objectAnimator.end();
        }
    }

    public void startDetectionAnimation() {
        shouldAnimate = true;
        if (objectAnimator != null)
            objectAnimator.start();
    }

    public void stopDetectionAnimation() {
        shouldAnimate = false;
        if (objectAnimator != null)
            objectAnimator.end();
    }

    public boolean isDetecting() {
        return shouldAnimate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // The ring spans the whole view, ignoring padding.
        mRingDrawable.setBounds(0, 0, w, h);
        if (mSrcDrawable != null) {
            // Inset the source drawable by padding and ring size
            int rd = (int) mRingDimension;
            mSrcDrawable.setBounds(paddingLeft + rd, paddingTop + rd,
                    paddingLeft + contentWidth - rd, paddingTop + contentHeight - rd);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the source drawable below the ring.
        if (mSrcDrawable != null) {
            mSrcDrawable.draw(canvas);
        }

        if (mRingDrawable != null) mRingDrawable.draw(canvas);
    }


    /**
     * Gets the ring color attribute value.
     *
     * @return The ring color attribute value.
     */
    public int getRingColor() {
        return mRingColor;
    }

    /**
     * Sets the view's ring color attribute value.
     *
     * @param color The ring color attribute value to use.
     */
    public void setRingColor(int color) {
        mRingColor = color;
    }

    /**
     * Gets the ring size attribute value.
     *
     * @return The ring size attribute value.
     */
    public float getExampleDimension() {
        return mRingDimension;
    }

    /**
     * Sets the view's ring size attribute value.
     *
     * @param dimension The ring size attribute value to use.
     */
    public void setExampleDimension(float dimension) {
        mRingDimension = dimension;
        invalidate();
    }

    /**
     * Gets the source drawable attribute value.
     *
     * @return The source drawable attribute value.
     */
    public Drawable getSrcDrawable() {
        return mSrcDrawable;
    }

    /**
     * Sets the view's source drawable attribute value.
     *
     * @param drawable The source drawable attribute value to use.
     */
    public void setSrcDrawable(Drawable drawable) {
        if (mSrcDrawable != null) {
            mSrcDrawable.setCallback(null);
        }
        mSrcDrawable = drawable;
        if (mSrcDrawable != null) {
            mSrcDrawable.setCallback(this);
        }
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returning true for the ring and the source is what lets their invalidateSelf calls trigger a redraw.
        return super.verifyDrawable(who) || who.equals(mRingDrawable) || who == mSrcDrawable;
    }
}
