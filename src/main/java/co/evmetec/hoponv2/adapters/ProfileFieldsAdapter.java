/*
 * Shows profile fields as a list of text inputs whose values live in ProfileParameterEdit objects
 * that the adapter edits in place. Each row's EditText carries its ProfileParameterEdit as a tag,
 * so the focus listener and text watchers act on the item currently bound to that row. Date fields
 * are edited through a spinner date picker that opens when the field gains focus, stores the
 * chosen day as yyyy-MM-dd and rebinds all rows. Fields whose type has a Java regex get a watcher
 * that stores valid text, or an empty string with an error. setEditMode switches between read-only
 * rows, where empty fields are hidden, and editable rows.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.profile.ProfileManager;

import com.google.android.material.textfield.TextInputLayout;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

/**
 * An adapter for displaying all profile fields to the user as a list
 */
public class ProfileFieldsAdapter extends RecyclerView.Adapter<ProfileFieldsAdapter.ViewHolder>
        implements View.OnClickListener, View.OnFocusChangeListener {

    private static final String TAG = "ProfileFieldsAdapter";
    /**
     * Used for parsing in onFocusChange and for formatting in the picker callbacks, so every
     * picked date is stored in the ISO form that LocalDate.parse reads back in onBindViewHolder.
     */
    private SimpleDateFormat calSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Second parser, for values that carry a time after the date.
     */
    private SimpleDateFormat calSimpleDateFormatFallBack =
            new SimpleDateFormat("yyyy-MM-dd KK:mm:ss", Locale.ENGLISH);
    private ArrayList<ProfileManager.ProfileParameterEdit> profileFields = new ArrayList<>();
    /**
     * Stays false until setEditMode(true), so inputs start disabled and rows without a value start
     * hidden.
     */
    private boolean editMode;

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.row_user_profile, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        // A focus listener is used instead of a click listener, so the date picker also opens when
        // focus arrives through the keyboard's Next action.
        viewHolder.editText.setOnFocusChangeListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProfileManager.ProfileParameterEdit profileParameter = profileFields.get(position);
        // Drops any watcher left by the row this holder showed before; that watcher reads the tag
        // at change time, so the setText calls below would otherwise run validation and write into
        // the newly bound item.
        holder.removeTextWatcher();
        holder.editText.setEnabled(editMode);
        holder.itemView.setTag(profileParameter);
        holder.editText.setTag(profileParameter);
        holder.textInputLayout.setHint(profileParameter.profileParameter.description);
        // Rows are hidden with GONE instead of being left out, so positions still match
        // profileFields indexes.
        if (profileParameter.value == null && !editMode) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }
        // Every row but the last gets Next and the last gets Done; with 4 fields, positions 0 to 2
        // show Next and 3 shows Done, and hidden rows are counted too.
        if (position < getItemCount() - 1) {
            holder.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            holder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        if (profileParameter.profileParameter.isDate()) {

            LocalDate date = null;
            if (profileParameter.value != null) {
                try {
                    // A stored value is tried first as a plain ISO date, then as a date followed
                    // by a time, which is dropped. The parsed day is shown in the locale's medium
                    // date style; if both parses fail, the raw text is shown.
                    date = LocalDate.parse(profileParameter.value);
                } catch (DateTimeException e) {
                    try {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        formatter.parse(profileParameter.value);
                        date = LocalDate.parse(profileParameter.value, formatter);
                    } catch (DateTimeException d) {

                    }
                }
                if (date != null) {
                    holder.editText.setText(
                            date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)));
                } else {
                    holder.editText.setText(profileParameter.value);
                }
                Calendar mCalendar = Calendar.getInstance();
                if (profileParameter.value != null) {
                    try {
                        mCalendar.setTime(calSimpleDateFormat.parse(profileParameter.value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        try {
                            mCalendar.setTime(calSimpleDateFormatFallBack.parse(profileParameter.value));
                        } catch (ParseException p) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A date field without a value shows an empty input.
                holder.editText.setText(null);
            }
        } else {
            holder.editText.setText(profileParameter.value);
            // Only types with a Java regex get a watcher; for other fields, typing does not update
            // value in this adapter.
            if (profileParameter.profileParameter.profileParameterType.getRegexJava() != null) {
                holder.setTextWatcher(new EditTextTextWatcher(holder.editText));
            }
        }
    }

    public void setEditMode(boolean edit) {
        editMode = edit;
        // Rebinds every row so enabled state and row visibility follow the new mode.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return profileFields.size();
    }

    public void setProfile(ArrayList<ProfileManager.ProfileParameterEdit> profileFields) {
        // Keeps the caller's list itself, so edits made through the rows change the caller's
        // ProfileParameterEdit objects.
        this.profileFields = profileFields;
        notifyDataSetChanged();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view.getTag() instanceof ProfileManager.ProfileParameterEdit) {
            ProfileManager.ProfileParameterEdit profileParameterEdit =
                    (ProfileManager.ProfileParameterEdit) view.getTag();
            if (profileParameterEdit.profileParameter.isDate()) {
                // Only gaining focus opens the picker; losing focus does nothing.
                if (hasFocus) {
                    // The picker starts at today unless the stored value parses as yyyy-MM-dd.
                    // Calendar.MONTH is zero-based and is passed on unchanged, matching the
                    // zero-based month the picker takes and returns.
                    Calendar mCalendar = Calendar.getInstance();
                    if (profileParameterEdit.value != null) {
                        try {
                            mCalendar.setTime(calSimpleDateFormat.parse(profileParameterEdit.value));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    int mYear = mCalendar.get(Calendar.YEAR);
                    int mMonth = mCalendar.get(Calendar.MONTH);
                    int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

                    showSpinnerDatePicker(view.getContext(), profileParameterEdit, mYear, mMonth, mDay);
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout textInputLayout;
        private EditText editText;
        private TextWatcher textWatcher;

        ViewHolder(View viewHolder) {
            super(viewHolder);
            // The inflated row root must itself be the TextInputLayout, since it is cast directly.
            textInputLayout = (TextInputLayout) viewHolder;
            editText = viewHolder.findViewById(R.id.userEditText);
        }

        void setTextWatcher(TextWatcher textWatcher) {
            // Removes the previous watcher before adding the new one, so an EditText never holds
            // two watchers from this holder.
            editText.removeTextChangedListener(this.textWatcher);
            this.textWatcher = textWatcher;
            editText.addTextChangedListener(textWatcher);
        }

        void removeTextWatcher() {
            editText.removeTextChangedListener(textWatcher);
        }
    }

    static class EditTextTextWatcher implements TextWatcher {

        EditText editText;

        EditTextTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            // The item is read from the tag on each change, so the watcher follows whichever item
            // the holder is bound to.
            if (editText.getTag() instanceof ProfileManager.ProfileParameterEdit) {
                ProfileManager.ProfileParameterEdit profileParameterEdit =
                        (ProfileManager.ProfileParameterEdit) editText.getTag();
                if (profileParameterEdit.profileParameter.profileParameterType.isValid(s.toString())) {
                    profileParameterEdit.value = s.toString();
                    editText.setError(null);
                } else {
                    // Invalid text clears the stored value to an empty string and shows the
                    // field's description as the error, while the typed text stays in the input.
                    profileParameterEdit.value = "";
                    editText.setError(profileParameterEdit.profileParameter.description);
                }
            }
        }

    }


    @Deprecated
    public void clearSavedField() {
    }

    @Override
    public void onClick(View v) {
    }


    private void showSpinnerDatePicker(Context context, ProfileManager.ProfileParameterEdit profileParameterEdit,
                                       int year, int month, int dayOfMonth) {
        SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                .context(context)
                .callback(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar mCalendar = Calendar.getInstance();
                        mCalendar.set(year, monthOfYear, dayOfMonth);
                        // monthOfYear is zero-based like Calendar's, so a picked month of 0 is
                        // stored as 01; notifyDataSetChanged then rebinds so the field shows the
                        // new date in the localized medium style.
                        String sdf = calSimpleDateFormat.format(mCalendar.getTime());

                        profileParameterEdit.value = sdf;
                        ProfileFieldsAdapter.this.notifyDataSetChanged();

                    }
                })
                .spinnerTheme(R.style.NumberPickerStyle)
                .defaultDate(year, month, dayOfMonth);

        DatePickerDialog dialog = builder.build();
        dialog.show();
    }

    private void showDatePicker(Context context, ProfileManager.ProfileParameterEdit profileParameterEdit,
                                int year, int month, int dayOfMonth) {
        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(context,
                new android.app.DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(android.widget.DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar mCalendar = Calendar.getInstance();
                        mCalendar.set(year, monthOfYear, dayOfMonth);
                        // Same write-back as the spinner picker, using the platform
                        // DatePickerDialog.
                        String sdf = calSimpleDateFormat.format(mCalendar.getTime());

                        profileParameterEdit.value = sdf;
                        ProfileFieldsAdapter.this.notifyDataSetChanged();

                    }
                }, year, month, dayOfMonth);
        datePickerDialog.show();
    }
}
