/*
 * Draws a rounded rectangle with 8-pixel corners that fills its bounds from the bottom up by a
 * fraction called progress. PROGRESS exposes that fraction as an animatable float property.
 * setProgress recomputes the rectangle from the current bounds and redraws, and nothing else
 * updates it, so bounds should be set before progress.
 */
package co.evmetec.hoponui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public class BackgroundFillDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final RectF rectF;
    private float mProgress;

    public BackgroundFillDrawable(@ColorInt int color) {
        paint.setColor(color);
        rectF = new RectF();
    }

    /**
     * Draws only the rectangle that the last setProgress call computed; before any call it is
     * empty.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRoundRect(rectF, 8, 8, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Not needed
    }

    @Override
    public void setColorFilter( ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    public void setProgress(float progress) {
        mProgress = progress;
        // With bounds (0,0,100,200) and progress 0.25, top = 200 × 0.75 = 150, so the bottom
        // quarter fills. Progress 1 fills everything and 0 gives an empty rectangle.
        rectF.set(0, getBounds().bottom * (1 - progress), getBounds().right, getBounds().bottom);
        invalidateSelf();

    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * Lets an ObjectAnimator drive progress through setValue with a primitive float.
     */
    public final static Property<BackgroundFillDrawable, Float> PROGRESS = new FloatProperty<BackgroundFillDrawable>("progress") {
        @Override
        public void setValue(BackgroundFillDrawable object, float value) {
            object.setProgress(value);
        }

        @Override
        public Float get( BackgroundFillDrawable object) {
            return object.getProgress();
        }
    };


    /**
     * Routes the boxed Property.set into the primitive setValue that subclasses implement; set is
     * final, so that routing can't be bypassed.
     */
    public static abstract class FloatProperty<T> extends Property<T, Float> {
        public FloatProperty(String name) {
            super(Float.class, name);
        }

        @Override
        public final void set(T object, Float value) {
            setValue(object, value);
        }

        public abstract void setValue(T object, float value);
    }
}
