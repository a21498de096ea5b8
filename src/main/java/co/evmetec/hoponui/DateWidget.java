/*
 * Compound view that inflates layout_date into itself and shows the day of month and the full
 * month name of a timestamp. The dayColor and monthColor attributes set their colors, red and blue
 * by default. Every constructor runs init, so the two TextViews are found and colored before
 * setDate can run. A negative timestamp clears both fields instead of showing a date.
 */
package co.evmetec.hoponui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.Calendar;
import java.util.Locale;

public class DateWidget extends LinearLayoutCompat {
    private int mDayColor = Color.RED;
    private int mMonthColor = Color.BLUE;
    TextView day;
    TextView month;

    public DateWidget(Context context) {
        super(context);
        init(null, 0);
    }

    public DateWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DateWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DateWidget, defStyle, 0);


        // The second argument is the fallback when the attribute is absent, so the field default
        // of red is kept.
        mDayColor = a.getColor(
                R.styleable.DateWidget_dayColor,
                mDayColor);

        mMonthColor = a.getColor(R.styleable.DateWidget_monthColor, mMonthColor);

        // The TypedArray must be recycled after all values are read and not used afterwards.
        a.recycle();
        // attachToRoot true adds the layout's views as children of this view, which is why
        // findViewById below finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_date, this, true);
        day = findViewById(R.id.date_day);
        day.setTextColor(mDayColor);
        month = findViewById(R.id.date_month);
        month.setTextColor(mMonthColor);
    }

    public void setDate(long date) {
        // Any negative value, such as -1, leaves both fields blank.
        if (date < 0) {
            day.setText(null);
            month.setText(null);
        } else {
            // Uses the default time zone, so the same millis can show a different day on devices
            // in other zones.
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(date);
            day.setText(String.valueOf(instance.get(Calendar.DAY_OF_MONTH)));
            // For a timestamp on the 5th of March under an English default locale, day shows "5"
            // and month shows "March".
            month.setText(instance.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        }
    }
}
