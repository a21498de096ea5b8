/*
 * Custom view that draws a white band with a half-circle notch cut into the middle of each side
 * edge and a horizontal dashed line between them. init reads the color, radius, line width and
 * dash lengths from XML attributes and builds the paints, along with two SemiCircleDrawables whose
 * fill erases pixels. onSizeChanged renders the background into an off-screen bitmap, clears the
 * notches out of it and rebuilds the dashed path. onDraw only copies that bitmap and then strokes
 * the path on top. The notches are transparent only because they are cleared in the bitmap, so
 * anything behind the view shows through them.
 */
package co.evmetec.hoponv2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HalfCircleDashView extends View {


    private Path mPath;
    private Paint mDashPaint;
    /**
     * Default dash color, used when the dashColor attribute is not set.
     */
    private int mDashColor = Color.RED;

    /**
     * Default radius in pixels; the radius attribute overrides it.
     */
    private float mRadius = 80;
    private float mStrokeWidth;

    /**
     * On and off lengths of the dash pattern; mDash1 also sets the gap left between each notch and
     * the ends of the line.
     */
    private float mDash1;
    private float mDash2;

    private SemiCircleDrawable semiCircleDrawableLeft;
    private SemiCircleDrawable semiCircleDrawableRight;
    private Paint bitmapPaint;
    private Paint backgroundPaint;
    /**
     * Built again on every size change and copied to the screen in onDraw; it is null until the
     * first layout, and onDraw then skips it.
     */
    Bitmap bitmap;

    public HalfCircleDashView(Context context) {
        super(context);
        init(null, 0);
    }

    public HalfCircleDashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HalfCircleDashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // Each attribute falls back to the field's current value, so an unset lineWidth, dash1 or
        // dash2 stays 0.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.HalfCircleDashView, defStyle, 0);

        mDashColor = a.getColor(
                R.styleable.HalfCircleDashView_dashColor,
                mDashColor);

        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        mRadius = a.getDimension(
                R.styleable.HalfCircleDashView_radius,
                mRadius);
        mStrokeWidth = a.getDimension(R.styleable.HalfCircleDashView_lineWidth, mStrokeWidth);
        mDash1 = a.getDimension(R.styleable.HalfCircleDashView_dash1, mDash1);
        mDash2 = a.getDimension(R.styleable.HalfCircleDashView_dash2, mDash2);


        mDashPaint = new Paint();
        mDashPaint.setColor(mDashColor);
        mDashPaint.setAntiAlias(true);
        mDashPaint.setDither(true);
        mDashPaint.setStyle(Paint.Style.STROKE);

        // The dash intervals are fixed here at construction from the values read above.
        mDashPaint.setPathEffect(new DashPathEffect(new float[]{mDash1, mDash2}, 0));
        mDashPaint.setStrokeWidth(mStrokeWidth);



        mPath = new Path();

        // Density becomes the notch outline's stroke width, so the outline is 1dp wide on any
        // screen.
        int transparent = getResources().getColor(android.R.color.transparent);
        float density = getResources().getDisplayMetrics().density;

        // The left notch draws its right half and the right notch its left half, so both curve
        // inward from the edges.
        semiCircleDrawableLeft = new SemiCircleDrawable(transparent, SemiCircleDrawable.Direction.RIGHT, density);
        // The callbacks, together with verifyDrawable, let the drawables invalidate this view.
        semiCircleDrawableLeft.setCallback(this);


        semiCircleDrawableRight = new SemiCircleDrawable(transparent, SemiCircleDrawable.Direction.LEFT, density);
        semiCircleDrawableRight.setCallback(this);

        bitmapPaint = new Paint();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        a.recycle();

    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // The radius is truncated to whole pixels before doubling; for example, 40.7 gives a
        // diameter of 80.
        int circleDiam = 2 * (int) mRadius;

        // Centers the notches vertically; for example, a height of 200 and a diameter of 80 give
        // top 60 and bottom 140.
        int top = (newHeight - circleDiam) / 2;
        int bottom = top + circleDiam;

        semiCircleDrawableLeft.setBounds(0, top, 0 + circleDiam, bottom);

        // The right notch's box sits flush with the right edge; for example, a width of 300 and a
        // diameter of 80 give 220 to 300.
        int right = newWidth - circleDiam;
        semiCircleDrawableRight.setBounds(right, top, right + circleDiam, bottom);

        // The line runs at mid-height from radius plus mDash1 to width minus that amount; for
        // example, radius 40 and dash 10 on a width of 300 give x from 50 to 250.
        float start = mRadius + mDash1;
        // reset drops the segment from the previous size before the new one is added.
        mPath.reset();
        mPath.moveTo(start, newHeight / 2);
        mPath.lineTo(newWidth - start, newHeight / 2);


        // A full-size bitmap is allocated on each resize and filled white before the notches are
        // cut.
        bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // The notches are drawn after the white fill, so their CLEAR fill punches transparent
        // holes in it and their gray outline lands on the edge of each hole.
        semiCircleDrawableLeft.draw(bitmapCanvas);
        semiCircleDrawableRight.draw(bitmapCanvas);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background goes first so that the dashed line is drawn over it.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        canvas.drawPath(mPath, mDashPaint);

    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting both notch drawables lets their invalidateSelf calls reach this view.
        return super.verifyDrawable(who)
                || semiCircleDrawableLeft == who
                || semiCircleDrawableRight == who;

    }

    /**
     * Half-circle whose fill erases the destination and whose outline is a gray stroke; the
     * direction picks which half is drawn, and LEFT and RIGHT also shift it sideways by half its
     * width.
     */
    static class SemiCircleDrawable extends Drawable {

        private Paint paint;
        private Paint sPaint;
        private Direction angle;
        private RectF rectF;

        public SemiCircleDrawable() {
            // Defaults: opaque blue fill color, the left half, and a stroke width of 2.
            this(0xFF0000FF, Direction.LEFT, 2);


        }

        public SemiCircleDrawable(int color, Direction angle, float strokeWidth) {
            this.angle = angle;

            paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            // CLEAR mode zeros the destination pixels under the fill whatever the color is, so the
            // notch becomes see-through in the view's bitmap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


            sPaint = new Paint();
            sPaint.setColor(Color.parseColor("#dadada"));
            sPaint.setAntiAlias(true);
            sPaint.setStyle(Paint.Style.STROKE);
            sPaint.setStrokeWidth(strokeWidth);


            rectF = new RectF();

        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect rect = getBounds();

            // save and restore keep the translation from affecting later drawing on the same
            // canvas.
            canvas.save();

            if (this.angle == Direction.RIGHT) {
                // RIGHT moves the circle left by half its width, so its center sits on the left
                // bound and only its right half lies inside the bounds; LEFT is the mirror image,
                // and TOP and BOTTOM are not moved.
                canvas.translate(-rect.width() / 2, 0);
            }

            if (this.angle == Direction.LEFT) {

                canvas.translate(rect.width() / 2, 0);


            }

            rectF.set(getBounds());

            if (this.angle == Direction.LEFT) {
                // Angles are in degrees clockwise from three o'clock, so 90 to 270 covers the left
                // half. The fill uses useCenter to close as a wedge, while the outline passes
                // false so only the curve is stroked.
                canvas.drawArc(rectF, 90, 180, true, paint);


                canvas.drawArc(rectF, 90, 180, false, sPaint);

            } else if (this.angle == Direction.TOP) {
                canvas.drawArc(rectF, -180, 180, true, paint);

                canvas.drawArc(rectF, -180, 180, false, sPaint);


            } else if (this.angle == Direction.RIGHT) {

                // Starting at 270 and sweeping 180 runs from the top through the right to the
                // bottom, which is the right half.
                canvas.drawArc(rectF, 270, 180, true, paint);

                canvas.drawArc(rectF, 270, 180, false, sPaint);


            } else if (this.angle == Direction.BOTTOM) {
                canvas.drawArc(rectF, 0, 180, true, paint);


                canvas.drawArc(rectF, 0, 180, false, sPaint);
            }

            canvas.restore();


        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }


        public enum Direction {
            LEFT,
            RIGHT,
            TOP,
            BOTTOM
        }
    }

}
