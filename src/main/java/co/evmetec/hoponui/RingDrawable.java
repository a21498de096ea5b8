/*
 * Draws a single stroked circle centred in its bounds, whose stroke thickness grows with a
 * progress value. The constructor's stroke width is the maximum. setProgress scales the stroke and
 * moves the radius so the ring's inner edge stays fixed while it thickens outward. onBoundsChange
 * reapplies the current progress so the ring fits a new size.
 */
package co.evmetec.hoponui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RingDrawable extends Drawable {

    private Point center;
    private Paint paint;
    /**
     * Half the bounds width, so the ring is sized by width alone.
     */
    private float outerRadius;
    private float radius;
    private float mProgress;
    /**
     * Stroke width at progress 1; setProgress scales from it.
     */
    private final float mMaxStrokeWidth;


    public RingDrawable(float strokeWidth, int strokeColor) {
        this.center = new Point();
        paint = new Paint();
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        radius = 0;
        mMaxStrokeWidth = strokeWidth;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawCircle(center.x, center.y, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setProgress(float progress) {
        mProgress = progress;
        float currStroke = mMaxStrokeWidth * progress;
        paint.setStrokeWidth(currStroke);

        // Stroke is centred on the radius, so the inner edge is fixed at outerRadius - max. With
        // width 100 (outerRadius 50) and max 10, progress 0.5 gives stroke 5 and radius 42.5,
        // spanning 40 to 45; progress 1 gives radius 45, spanning 40 to 50.
        radius = outerRadius - mMaxStrokeWidth + (currStroke) / 2;


        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);

        center.set(bounds.centerX(), bounds.centerY());
        outerRadius = bounds.width() / 2f;
        // Recomputes the radius for the new size while keeping the same progress.
        setProgress(mProgress);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }
}
