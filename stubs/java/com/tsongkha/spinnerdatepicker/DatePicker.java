// Stand-in for the spinner date picker library, which can't be had here (it is not served): a row
// of three number spinners for day, month and year.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class DatePicker extends LinearLayout {

    /**
     * In this stub the year spinner is fixed to 1900–2100 with no way to change it, unlike the
     * library's picker, whose caller can set a minimum and maximum date.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private final NumberPicker daySpinner;
    private final NumberPicker monthSpinner;
    private final NumberPicker yearSpinner;

    public DatePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        daySpinner = addSpinner(context);
        monthSpinner = addSpinner(context);
        yearSpinner = addSpinner(context);

        monthSpinner.setMinValue(0);
        monthSpinner.setMaxValue(11);
        monthSpinner.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        yearSpinner.setMinValue(MIN_YEAR);
        yearSpinner.setMaxValue(MAX_YEAR);
        daySpinner.setMinValue(1);

        NumberPicker.OnValueChangeListener clampDay = (picker, oldVal, newVal) -> updateDayRange();
        monthSpinner.setOnValueChangedListener(clampDay);
        yearSpinner.setOnValueChangedListener(clampDay);
    }

    private NumberPicker addSpinner(Context context) {
        NumberPicker spinner = new NumberPicker(context);
        spinner.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return spinner;
    }

    /** Month is zero-based, as in Calendar. */
    public void updateDate(int year, int month, int dayOfMonth) {
        yearSpinner.setValue(year);
        monthSpinner.setValue(month);
        updateDayRange();
        daySpinner.setValue(dayOfMonth);
    }

    private void updateDayRange() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(yearSpinner.getValue(), monthSpinner.getValue(), 1);
        daySpinner.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return yearSpinner.getValue();
    }

    public int getMonth() {
        return monthSpinner.getValue();
    }

    public int getDayOfMonth() {
        return daySpinner.getValue();
    }
}
