/*
 * Fetches the system profiles, the passenger and the passenger's profiles through one loader. If
 * the passenger already has an approved profile with id 22, it jumps straight to
 * OnBoardingPermissions. Otherwise it shows a form for first name, last name, email and birth
 * date, with labels taken from the matching parameters of profile 22. Each field keeps its
 * ProfileParameterV2 as a view tag, so later steps can read its field name, description and
 * validator. Pressing next, or the email editor action, checks that all four fields are non-empty
 * and starts OnBoardingProfile2 with the values bundled by field name plus profile 22.
 */
package co.evmetec.hoponv2.activities;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.loaders.OnBoardingProfileLoader;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.ProfileParameterV2;
import co.evmetec.network2.v2.models.ProfileV2;

import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class OnBoardingProfile extends AppCompatActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<OnBoardingProfileLoader.OnBoardingProfileResponses>,
        View.OnFocusChangeListener{

    private static final String HO_DIALOG_ERROR = "dialogError";
    /**
     * These are filled only on the successful load path in onLoadFinished. getAdultProfile and
     * hasApprovedAdultProfile read them, so those methods are only reached after a successful
     * load.
     */
    ArrayList<ProfileV2> systemProfiles;
    PassengerV2 mPassenger;

    ArrayList<PassengerProfileV2> passengerProfiles;

    private static final String EXTRA_BIRTH_DATE = "birthDate";

    /**
     * Looks up the form views once and is reused by setupUI, next, addToBundle and the date picker
     * callback.
     */
    private VHolder holder;
    private SimpleDateFormat calSimpleDateFormat;
    /**
     * Holds the picked birth date as yyyy-MM-dd and is kept across recreation through
     * onSaveInstanceState. addToBundle sends this value for the birth date rather than the
     * EditText text.
     */
    private String birthDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding_profile);

        // Set toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so picking 7 March
        // 1990 always gives "1990-03-07".
        calSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        holder = new VHolder(this);
        if (savedInstanceState != null) {
            birthDate = savedInstanceState.getString(EXTRA_BIRTH_DATE);
        }

        // Using id 0 with initLoader reuses an existing loader after recreation, so onLoadFinished
        // gets the cached result again instead of starting a new request.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_BIRTH_DATE, birthDate);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the first system profile whose id is 22, or null when there is none.
     */
    private ProfileV2 getAdultProfile(){
        for(ProfileV2 profileV2: systemProfiles)
            if(profileV2.id == 22L)
                return profileV2;
        return null;
    }

    @Override
    public Loader<OnBoardingProfileLoader.OnBoardingProfileResponses> onCreateLoader(int id, Bundle args) {
        return new OnBoardingProfileLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<OnBoardingProfileLoader.OnBoardingProfileResponses> loader,
                               OnBoardingProfileLoader.OnBoardingProfileResponses successful) {
        // A null result returns with nothing changed, so the loading indicator keeps showing and
        // the fields stay hidden.
        if(successful==null){
            return;
        }
        if(successful.exception != null){
            new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setTitle(R.string.my_profile_failed_loading_profiles)
                    .setMessage(R.string.dialog_message_communication_error)
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(getSupportFragmentManager(), HO_DIALOG_ERROR);
            return;
        }
        // The cases are checked in order: exception, success, unauthorized, then error body. A
        // result that matches none of them leaves the screen as it is.
        if (successful.isSuccessful) {
            systemProfiles = successful.profileResponse.body().getData();
            mPassenger = successful.passengerResponse.body().getData();
            passengerProfiles = successful.passengerProfilesResponse.body().getData();
            if(hasApprovedAdultProfile()){
                skip();
            } else{
                setupUI();
            }
        } else if (successful.isUnAuthorized) {
            // The caller receives RESULT_CODE_DEAUTHNTICATION so it can deal with the lost
            // authorization after this screen closes.
            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
            finish();
        } else if (successful.errorBody != null) {
            GlobalActions.handleOtherResponseErrors(this,
                    successful.errorBody, HO_DIALOG_ERROR);
        }
    }

    private void skip() {
        Intent intent = new Intent(getBaseContext(), OnBoardingPermissions.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and everything below it, so
        // pressing back from the permissions screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    /**
     * Fields are matched by the parameter's fieldName, and any other parameters are ignored. When
     * profile 22 is missing, the container stays at alpha 0 and the indicator keeps spinning.
     */
    private void setupUI() {
        ProfileV2 profile = getAdultProfile();

        if (profile != null) {
            for (ProfileParameterV2 profileParameter : profile.profileParameters) {
                if (profileParameter.fieldName.equals("first_name")) {
                    holder.firstNameLabel.setText(profileParameter.description);
                    holder.firstName.setTag(profileParameter);
                }
                if (profileParameter.fieldName.equals("last_name")) {
                    holder.lastNameLabel.setText(profileParameter.description);
                    holder.lastName.setTag(profileParameter);
                }
                if (profileParameter.fieldName.equals("email")) {
                    holder.emailLabel.setText(profileParameter.description);
                    holder.email.setTag(profileParameter);
                }
                if (profileParameter.fieldName.equals("date_of_birth")) {
                    holder.birthDateLabel.setText(profileParameter.description);
                    holder.birthDate.setTag(profileParameter);
                    // Only the birth date field listens for focus, because gaining focus is what
                    // opens the date picker.
                    holder.birthDate.setOnFocusChangeListener(this);
                }
            }
            holder.loadingIndicator.smoothToHide();
            holder.showFields();
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The picker opens preset to today. Calendar.MONTH and DatePickerDialog both count months
        // from 0, so the month passes through without adjustment.
        if(v.getId() == R.id.birthDate && hasFocus){
            Calendar newCalendar = Calendar.getInstance();
            int mYear = newCalendar.get(Calendar.YEAR);
            int mMonth = newCalendar.get(Calendar.MONTH);
            int mDay = newCalendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),
                    new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            // Only year, month and day are replaced, so the current time of day
                            // stays in the Calendar. The yyyy-MM-dd format drops it anyway.
                            newDate.set(year, monthOfYear, dayOfMonth);
                            String date = calSimpleDateFormat.format(newDate.getTime());
                            birthDate = calSimpleDateFormat.format(newDate.getTime());
                            holder.birthDate.setText(date);
                            // getNextFocusDownId gives View.NO_ID when the layout sets no
                            // next-down view, and findViewById then returns null. Moving focus
                            // away lets a later tap give the field focus again, which reopens the
                            // picker.
                            View view2 = OnBoardingProfile.this.findViewById(holder.birthDate.getNextFocusDownId());
                            if (view2 != null) {
                                view2.requestFocus();
                            }
                        }

                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }

    /**
     * The only check before moving on is that each field is non-empty. Format problems show up
     * through EditTextTextWatcher once addToBundle has attached it.
     */
    private void next() {
        if(isFieldNoError()){
            Bundle bundleProfileParameters = new Bundle();
            addToBundle(bundleProfileParameters, holder.firstName);
            addToBundle(bundleProfileParameters, holder.lastName);
            addToBundle(bundleProfileParameters, holder.email);
            addToBundle(bundleProfileParameters, holder.birthDate);
            Intent myProfileEditFieldIntent = new Intent(getBaseContext(), OnBoardingProfile2.class);
            myProfileEditFieldIntent.putExtra("bundleProfileParameters", bundleProfileParameters);
            myProfileEditFieldIntent.putExtra("systemProfiles", getAdultProfile());
            startActivity(myProfileEditFieldIntent);
        }

    }

    /**
     * The bundle key is the parameter's fieldName, for example "email" for the email field. This
     * needs setupUI to have set a ProfileParameterV2 tag on the field first, or the cast finds no
     * parameter.
     */
    private void addToBundle(Bundle bundle, EditText editText) {
        ProfileParameterV2 profileParameter = (ProfileParameterV2) editText.getTag();
        if (editText.getId() == R.id.birthDate) {
            bundle.putString(profileParameter.fieldName, birthDate);
        } else {
            bundle.putString(profileParameter.fieldName, editText.getText().toString());
            // The watcher is attached here, so error messages start appearing only when the user
            // edits the field after pressing next.
            editText.addTextChangedListener(new EditTextTextWatcher(editText));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_next) {
            next();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the email field, the last one, advances the form. Returning false for other fields
        // leaves the default editor action, such as moving focus, in place.
        int id = v.getId();
        if (id == R.id.email) {
            next();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onLoaderReset(Loader<OnBoardingProfileLoader.OnBoardingProfileResponses> loader) {

    }

    /**
     * A profile 22 counts only if its status is approved. A pending or rejected profile 22 still
     * leads to the form.
     */
    boolean hasApprovedAdultProfile(){
        for(PassengerProfileV2 profile: mPassenger.profiles)
            if(profile.profileId == 22L && profile.status.isApproved())
                return true;
        return false;
    }

    /**
     * Uses length only, so a field holding just spaces passes.
     */
    boolean isFieldNoError(){
        if(holder.firstName.length()<1){
            return false;
        }
        if(holder.lastName.length()<1){
            return false;
        }
        if(holder.email.length()<1){
            return false;
        }
        if(holder.birthDate.length()<1){
            return false;
        }
        return true;
    }

    /**
     * The views are found once in the constructor. The listeners are wired only when the activity
     * implements the matching interface.
     */
    static class VHolder {

        final AVLoadingIndicatorView loadingIndicator;
        EditText firstName, lastName, birthDate, email;
        TextView firstNameLabel, lastNameLabel, birthDateLabel, emailLabel;
        View fieldsContainer;

        VHolder(AppCompatActivity activity) {
            firstName = (EditText) activity.findViewById(R.id.firstName);
            lastName = (EditText) activity.findViewById(R.id.lastName);
            birthDate = (EditText) activity.findViewById(R.id.birthDate);
            email = (EditText) activity.findViewById(R.id.email);
            firstNameLabel = (TextView) activity.findViewById(R.id.firstNameLabel);
            lastNameLabel = (TextView) activity.findViewById(R.id.lastNameLabel);
            birthDateLabel = (TextView) activity.findViewById(R.id.birthDateLabel);
            emailLabel = (TextView) activity.findViewById(R.id.emailLabel);
            fieldsContainer = activity.findViewById(R.id.fields_container);
            loadingIndicator = (AVLoadingIndicatorView) activity.findViewById(R.id.profileLoadingIndicator);

            // Starts the fields fully transparent so they stay invisible until setupUI calls
            // showFields after loading.
            fieldsContainer.setAlpha(0f);
            if(activity instanceof TextView.OnEditorActionListener) {
                TextView.OnEditorActionListener editorActionListener =
                        (TextView.OnEditorActionListener) activity;
                email.setOnEditorActionListener(editorActionListener);
            }
            if (activity instanceof View.OnClickListener) {
                View.OnClickListener onClickListener = (View.OnClickListener) activity;
                activity.findViewById(R.id.action_next).setOnClickListener(onClickListener);
            }
        }

        void showFields(){
            // Fades the fields from alpha 0 to 1 over 2000 ms while the indicator hides.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(fieldsContainer, View.ALPHA, 0f, 1f);
            alphaAnimator.setDuration(2000);
            alphaAnimator.start();
        }

    }

    /**
     * Validates the whole text after every change using the validator of the field's parameter
     * type.
     */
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
            // The instanceof check skips fields whose tag was never set to a ProfileParameterV2,
            // so the cast below cannot fail.
            if(editText.getTag() instanceof ProfileParameterV2) {
                ProfileParameterV2 profileParameter  = (ProfileParameterV2) editText.getTag();
                if (profileParameter.profileParameterType.isValid(s.toString())) {
                    editText.setError(null);
                } else {
                    // Shows the parameter description as the error text, and setError(null) clears
                    // it again once the text is valid.
                    editText.setError(profileParameter.description);
                }
            }
        }
    }
}
