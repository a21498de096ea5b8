package co.evmetec.hoponui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view drawn on a rounded (pill or circle) background with a border; both colours can be
 * changed at run time, e.g. by the state of the tickets the view counts.
 */
public class RoundedTextView extends AppCompatTextView {

    private GradientDrawable background;
    private int borderWidth;
    private int borderColor = Color.TRANSPARENT;

    public RoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderWidth = getResources().getDimensionPixelSize(R.dimen.ui_rounded_border_width);
        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.TRANSPARENT);
        background.setStroke(borderWidth, borderColor);
        setGravity(Gravity.CENTER);
        setBackground(background);
    }

    public void setRoundedBackgroundColor(@ColorInt int color) {
        background.setColor(color);
        invalidate();
    }

    public void setBorderColor(@ColorInt int color) {
        borderColor = color;
        background.setStroke(borderWidth, borderColor);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the shorter side rounds the ends fully: a circle when square, a pill otherwise.
        background.setCornerRadius(Math.min(w, h) / 2f);
    }
}
