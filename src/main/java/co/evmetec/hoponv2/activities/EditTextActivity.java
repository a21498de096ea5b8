/*
 * Shows one labelled input field, pre-filled from the launching Intent, and returns the edited
 * value to the caller as an activity result. onCreate reads the label, value, id and type extras,
 * sets the keyboard for the type, and wires both the keyboard Done action and the next button to
 * submit. submit runs the validator for the type through showFieldErrors, which updates the shared
 * isValid flag. Only a valid, non-empty value is returned with RESULT_OK, together with the field
 * id so the caller can tell which field changed.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.hoponv2.R;

public class EditTextActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    /**
     * Intent extra keys shared with callers; the value and id keys are reused for the result
     * Intent.
     */
    public static final String EXTRA_FILED_LABEL = "fieldLabel";
    public static final String EXTRA_FIELD_VALUE = "fieldValue";
    public static final String EXTRA_FIELD_TYPE = "fieldType";
    public static final String EXTRA_FIELD_ID = "fieldId";
    /**
     * Type codes passed in EXTRA_FIELD_TYPE; an unknown code gets the same keyboard and validation
     * as EXTRA_FIELD_TYPE_TEXT.
     */
    public static final int EXTRA_FIELD_TYPE_TEXT = 0;
    public static final int EXTRA_FIELD_TYPE_EMAIL = 1;
    public static final int EXTRA_FIELD_TYPE_NUMBER = 2;
    public static final int EXTRA_FIELD_TYPE_NAME = 3;
    public static final int EXTRA_FIELD_TYPE_ADDRESS = 4;

    private static final int RESULT_GO_BACK = 10;
    private VHolder holder;

    private int fieldId;

    private int fieldType;

    /**
     * Result of the last validation run; submit reads it only after showFieldErrors has refreshed
     * it.
     */
    private boolean isValid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final Intent intent = getIntent();
        final String fieldLabel = intent.getStringExtra(EXTRA_FILED_LABEL);
        final String fieldValue = intent.getStringExtra(EXTRA_FIELD_VALUE);
        // A missing id or type defaults to 0, so an absent type behaves as EXTRA_FIELD_TYPE_TEXT.
        fieldId = intent.getIntExtra(EXTRA_FIELD_ID, 0);
        fieldType = intent.getIntExtra(EXTRA_FIELD_TYPE, 0);

        getSupportActionBar().setTitle(fieldLabel);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_btn);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isValid = false;

        holder = new VHolder(this);
        holder.labelTextView.setText(fieldLabel);

        // setInputType reads fieldType and holder, so it must run after both are assigned above.
        setInputType();

        holder.editText.setText(fieldValue);
        // Puts the cursor after the pre-filled text, so typing appends rather than inserting at
        // the start.
        holder.editText.setSelection(holder.editText.getText().length());

        holder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard submits just like the next button; other actions
                // return false and keep their default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    EditTextActivity.this.submit();
                    return true;
                }
                return false;
            }
        });
        // Each edit clears any error left by a failed submit.
        holder.editText.addTextChangedListener(this);
        holder.next.setOnClickListener(this);

    }



    /**
     * Maps fieldType to a keyboard: capitalised words for names and addresses, the email variation
     * for email, digits only for numbers, and no suggestions for plain or unknown types.
     */
    private void setInputType(){
        switch (fieldType){
            case EXTRA_FIELD_TYPE_ADDRESS:
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
            case EXTRA_FIELD_TYPE_EMAIL:
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case EXTRA_FIELD_TYPE_NAME:
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
            case EXTRA_FIELD_TYPE_NUMBER:
                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case EXTRA_FIELD_TYPE_TEXT:
            default:
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    /**
     * Validation runs first because isValid is only updated there. Even when the type check
     * passes, empty text is rejected, so an empty field never comes back. On failure the screen
     * stays open with any error shown.
     */
    private void submit(){
        showFieldErrors();
        if(isValid && !TextUtils.isEmpty(holder.editText.getText().toString())){
            final String fieldValue = holder.editText.getText().toString();
            final Intent intent = new Intent();
            intent.putExtra(EXTRA_FIELD_VALUE, fieldValue);
            intent.putExtra(EXTRA_FIELD_ID, fieldId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id so one listener can serve both the next and previous buttons.
        switch (v.getId()){
            case R.id.next_field:
                submit();
                break;
            case R.id.prev_field:
                prev();
        }
    }

    private void prev(){
        setResult(RESULT_GO_BACK);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        holder.editText.setError(null);
    }

    /**
     * Each validator both sets isValid and shows or clears the inline error. The address type
     * falls to the default branch and is always accepted.
     */
    private void showFieldErrors(){
        final String currentText = holder.editText.getText().toString();
        switch (fieldType){
            case EXTRA_FIELD_TYPE_EMAIL:
                isEmailValid(currentText);
                break;
            case EXTRA_FIELD_TYPE_NUMBER:
                isNumberValid(currentText);
                break;
            case EXTRA_FIELD_TYPE_NAME:
            case EXTRA_FIELD_TYPE_TEXT:
            default:
                isTextValid(currentText);
        }
    }

    /**
     * Accepts anything Long.valueOf parses, such as "42" or "-7". Input like "4.2", "" or
     * 9223372036854775808 (one past Long range) throws NumberFormatException and marks the field
     * invalid.
     */
    private void isNumberValid(String text) {
        try{
            Long.valueOf(text);
            isValid = true;
            holder.editText.setError(null);
        }
        catch (NumberFormatException ex){
            final String onError = getString(R.string.edit_text_invalid_number);
            isValid = false;
            holder.editText.setError(onError);
        }
    }

    /**
     * Plain text always passes here; empty text is caught later in submit.
     */
    private void isTextValid(CharSequence s) {
        isValid = true;
    }

    private void isEmailValid(CharSequence s){
        if (Patterns.EMAIL_ADDRESS.matcher(s).matches()){
            holder.editText.setError(null);
            isValid = true;
        }
        else{
            final String onError = getString(R.string.edit_text_invalid_email);
            holder.editText.setError(onError);
            isValid = false;
        }
    }

    /**
     * Looks up the layout's views once; it must be created after setContentView or every lookup
     * finds nothing.
     */
    static class VHolder{

        TextView labelTextView;
        EditText editText;
        View next;
        View prev;

        VHolder(AppCompatActivity target){
            labelTextView = (TextView) target.findViewById(R.id.filed_label);
            editText = (EditText) target.findViewById(R.id.field_edit_text);
            next = target.findViewById(R.id.next_field);
            prev = target.findViewById(R.id.prev_field); ///TODO: Handle prev field.
        }
    }
}
