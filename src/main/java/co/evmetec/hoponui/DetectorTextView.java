/*
 * Text view drawn over a rounded colored background and under a pulsing ring. init reads the ring
 * color, ring size, ring start size, background color and font from attributes and builds a
 * GradientDrawable, a RingDrawable and an endless, reversing ObjectAnimator on the ring's
 * progress. startDetectionAnimation and stopDetectionAnimation set shouldAnimate;
 * onAttachedToWindow reads that flag to resume, while detaching always ends the animation.
 * onSizeChanged sizes both drawables, and onDraw paints the background, then the text, then the
 * ring.
 */
package co.evmetec.hoponui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public class DetectorTextView extends AppCompatTextView {

    /**
     * Length of one pass of the animator, in milliseconds.
     */
    private static final int DURATION = 2000;
    private GradientDrawable gradientDrawable;
    private RingDrawable mRingDrawable;

    private int mRingColor = Color.RED;
    private float mRingDimension = 0;
    private float mRingStartDimension = 0;

    private ObjectAnimator objectAnimator;
    private boolean shouldAnimate;

    public DetectorTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public DetectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DetectorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DetectorTextView, defStyle, 0);

        mRingColor = a.getColor(R.styleable.DetectorTextView_dtV_ringColor, mRingColor);

        // With no attribute the background is transparent, so only text and ring show.
        final int roundedColor = a.getColor(R.styleable.DetectorTextView_dtv_rounded_background, Color.TRANSPARENT);

        mRingDimension = a.getDimension(R.styleable.DetectorTextView_dtv_ringSize, mRingDimension);

        mRingStartDimension = a.getDimension(R.styleable.DetectorTextView_dtv_ringStartSize, mRingStartDimension);
        String fontName = a.getString(R.styleable.DetectorTextView_dtv_type_face);

        a.recycle();

        // Set custom font
        if (fontName != null) {
            // The font is looked up by the attribute's name through FontCache; without the
            // attribute the theme's typeface stays.
            Typeface typeFace = FontCache.getTypeFace(fontName, getContext());
            setTypeface(typeFace);
        }
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(roundedColor);
        // Both drawables call back into this view, and verifyDrawable accepts them, so their
        // invalidations redraw the view.
        gradientDrawable.setCallback(this);
        shouldAnimate = false;
        mRingDrawable = new RingDrawable(mRingDimension, mRingColor);
        mRingDrawable.setCallback(this);
        // The ring's starting fraction of full size: with a start size of 40 and a size of 80,
        // progress begins at 0.5.
        float progress = mRingStartDimension / mRingDimension;
        mRingDrawable.setProgress(progress);
        // "progress" is resolved to the ring's setProgress at run time. One pass goes from the
        // start fraction up to 1 and back, and REVERSE repeats run the sequence backwards, so the
        // ring keeps pulsing.
        objectAnimator = ObjectAnimator.ofFloat(mRingDrawable, "progress", progress, 1, progress);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.setDuration(DURATION);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }


    public void setRoundedBackgroundColor(@ColorInt int color) {
        gradientDrawable.setColor(color);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only if detection was started, the animator exists and is not already running;
        // layout previews in edit mode never animate.
        if (shouldAnimate && !isInEditMode() && objectAnimator != null && !objectAnimator.isRunning()) {
            objectAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode() && objectAnimator != null) {
            // end() jumps to the final value and stops, but shouldAnimate is kept, so re-attaching
            // resumes the pulse.
            objectAnimator.end();
        }
    }

    public void startDetectionAnimation() {
        // The flag is set before starting so that a later re-attach also restarts the animation.
        shouldAnimate = true;
        if (objectAnimator != null) {
            objectAnimator.start();
        }
    }

    public void stopDetectionAnimation() {
        shouldAnimate = false;
        if (objectAnimator != null) {
            objectAnimator.end();
        }
    }

    public boolean isDetecting() {
        return shouldAnimate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer halves, then the larger one: w 300, h 100 gives radius 150. A ring size of 10
        // then places the background at (10,10,290,290).
        float radius = Math.max(h / 2, w / 2);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setBounds((int) mRingDimension, (int) mRingDimension, (int) (radius * 2 - mRingDimension), (int) (radius * 2 - mRingDimension));

        // The ring gets the whole view area, while the background is inset by the ring size.
        mRingDrawable.setBounds(0, 0, w, h);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the background goes under the text, and the ring is drawn last so it sits
        // on top.
        gradientDrawable.draw(canvas);

        super.onDraw(canvas);

        if (mRingDrawable != null)
            mRingDrawable.draw(canvas);

    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Without these two checks, invalidateSelf from either drawable would be ignored and the
        // pulse would not redraw.
        return super.verifyDrawable(who) || gradientDrawable == who || who == mRingDrawable;
    }

    public int getRingColor() {
        return mRingColor;
    }

    /**
     * Stores the value that getRingColor returns; mRingDrawable keeps the color it was built with
     * in init.
     */
    public void setRingColor(int ringColor) {
        mRingColor = ringColor;
    }
}
