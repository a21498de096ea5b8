/*
 * Builds a row of single-character numeric EditText fields, one per configured digit, and turns
 * typing in them into a code entry flow. Each field's EditTextWatcher keeps one character, moves
 * focus forward and reports through DigitCodeListener, while onKey clears a field on delete and
 * steps focus back. getCode reads the fields left to right, and setError and clearCode act on all
 * of them at once. Until a listener is set, events are dropped.
 */
package co.evmetec.hoponui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewCompat;

public class DigitCodeWidget extends LinearLayoutCompat implements View.OnKeyListener {
    private int editTextDrawableRes;
    private int editTextErrorDrawableRes;
    private DigitCodeListener digitCodeListener;

    public void setDigitCodeListener(DigitCodeListener digitCodeListener) {
        this.digitCodeListener = digitCodeListener;
    }

    public interface DigitCodeListener {
        void onCodeEntered(String code);

        void onCodeEdit();
    }

    public DigitCodeWidget(Context context) {
        super(context);
        init(null, 0);
    }

    public DigitCodeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DigitCodeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DigitCodeWidget, defStyle, 0);

        float textSize = a.getDimension(R.styleable.DigitCodeWidget_dcw_text_size, 0);
        String typeFaceStr = a.getString(R.styleable.DigitCodeWidget_dcw_type_face);
        // Defaults to one field; a count of zero or less adds no children, so getCode returns an
        // empty string and the first-digit helpers find no child.
        int digitCount = a.getInteger(R.styleable.DigitCodeWidget_dcw_digit_count, 1);
        // A resource id of 0 means the attribute was not set; setError checks for this on both
        // backgrounds.
        editTextDrawableRes = a.getResourceId(R.styleable.DigitCodeWidget_dcw_edit_text_background, 0);
        editTextErrorDrawableRes = a.getResourceId(R.styleable.DigitCodeWidget_dcw_edit_text_background_error, 0);

        a.recycle();

        Typeface typeFace = null;
        if (typeFaceStr != null)
            typeFace = FontCache.getTypeFace(typeFaceStr, getContext());

        for (int i = 0; i < digitCount; i++) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Four dp turned into pixels for the current density, e.g. 8 px on a density of 2.0,
            // placed on both sides of each field.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            layoutParams.setMargins(margin, 0, margin, 0);

            AppCompatEditText tv = new AppCompatEditText(getContext());
            tv.setLayoutParams(layoutParams);
            if (typeFace != null)
                tv.setTypeface(typeFace);

            final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_pressed}  // pressed
            };

            // Every state maps to black, so the background tint stays black whatever the field's
            // state.
            final int[] colors = new int[]{
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK
            };

            ColorStateList myList = new ColorStateList(states, colors);

            ViewCompat.setBackgroundTintList(tv, myList);

            if (isInEditMode())
                tv.setText("1");

            // getDimension already returns pixels, hence the PX unit; the default of 0 keeps the
            // theme's text size.
            if (textSize > 0)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            tv.setInputType(InputType.TYPE_CLASS_NUMBER);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setEms(1);

            // Only fields before the last ask the keyboard for a Next action.
            if (i < digitCount - 1) {
                tv.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            tv.setOnKeyListener(this);
            tv.addTextChangedListener(new EditTextWatcher(tv));

            addView(tv);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the delete key is handled, and only on key up; the key down event returns false and
        // still reaches the field's own handling.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (v instanceof EditText) {
                    EditText et = (EditText) v;
                    // Clearing runs this field's watcher with empty text, which reports
                    // onCodeEdit; on the first field there is no previous child, so focus stays
                    // put.
                    et.setText(null);
                    View childAt = getPreviousChild(v);
                    if (childAt instanceof EditText) {
                        childAt.requestFocus();
                    }
                }
                return true;
            }
        }
        return false;
    }

    class EditTextWatcher implements TextWatcher {
        private TextView textView;
        private String before;

        EditTextWatcher(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the field before the change, used by afterTextChanged to strip the old
            // digit from the new text.
            before = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An emptied field counts as an edit and does not move focus.
            if (s.length() == 0) {
                if (digitCodeListener != null)
                    digitCodeListener.onCodeEdit();
                return;
            }
            String text = textView.getText().toString();
            boolean edited = false;
            // Keep only the newly typed character
            if (textView.getText().length() > 1) {
                // Example: the field held "3" and the user types 7 after it, so s is "37", before
                // is "3" and text becomes "7".
                text = s.toString().replaceFirst(before, "");
                // setText runs this watcher again, and that nested call does the reporting.
                textView.setText(text);
                return;
            }
            // With exactly one character, focus moves to the next field, or on the last field the
            // code is reported as entered.
            if (textView.getText().length() == 1) {
                View child = getNextChild(textView);
                if (child == null) {
                    edited = true;
                    // getCode joins all fields, so if an earlier field is still empty the reported
                    // code is shorter than the digit count.
                    if (digitCodeListener != null) digitCodeListener.onCodeEntered(getCode());
                } else {
                    child.requestFocus();
                }
            }

            // Any change that did not complete the code, including a forward focus move, is
            // reported as an edit.
            if (!edited)
                if (digitCodeListener != null) digitCodeListener.onCodeEdit();
        }
    }

    private View getPreviousChild(View v) {
        // Starts at 1 so the first child has no previous; a view that is not a child also yields
        // null.
        for (int i = 1; i < getChildCount(); i++) {
            if (v.equals(getChildAt(i))) {
                return getChildAt(i - 1);
            }
        }
        return null;
    }

    private View getNextChild(View v) {
        // Stops before the last child, so the last field returns null, which afterTextChanged
        // takes as the end of the code.
        for (int i = 0; i < getChildCount() - 1; i++) {
            if (v.equals(getChildAt(i))) {
                return getChildAt(i + 1);
            }
        }
        return null;
    }

    public String getCode() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                stringBuilder.append(et.getText().toString());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Does nothing unless both background attributes were set; true applies the error background
     * to every field, false restores the normal one.
     */
    public void setError(boolean enabled) {
        if (editTextErrorDrawableRes == 0 || editTextDrawableRes == 0)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                et.setBackgroundResource(enabled ? editTextErrorDrawableRes : editTextDrawableRes);
            }
        }
    }

    /**
     * Each setText(null) runs that field's watcher, which reports onCodeEdit, before focus returns
     * to the first digit.
     */
    public void clearCode() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                et.setText(null);
            }
        }
        requestFirstDigitFocus();
    }

    public void requestFirstDigitFocus() {
        View view = getChildAt(0);
        if (view != null)
            view.requestFocus();
    }

    @Nullable
    public EditText getFirstDigitEditText() {
        View view = getChildAt(0);
        if (view instanceof EditText) {
            return (EditText) view;
        }
        return null;
    }
}
