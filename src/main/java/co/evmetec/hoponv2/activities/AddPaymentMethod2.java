/*
 * Collects a passenger's personal and billing details in a two-step vertical stepper form and
 * submits them to create a payment method, then opens a web page at the redirect URL the server
 * returns. The stepper calls createStepContentView to build each step's views. Their fields cannot
 * be typed into: tapping one opens a separate edit screen for result, a date dialog or a gender
 * list, and each result is written back, the steps are revalidated, and the next empty field may
 * open automatically. Passenger data observed from PassengerViewModel pre-fills step one until the
 * user first taps a field, which detaches the observer. birthDate and mGender hold the values sent
 * to the server, not the displayed text, and are kept across activity recreation through the saved
 * instance state.
 */
package co.evmetec.hoponv2.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.database.entity.PassengerEntity;
import co.evmetec.hoponv2.viewmodel.LoginViewModel;
import co.evmetec.hoponv2.viewmodel.PassengerViewModel;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.requests.CreatePaymentRequestBodyV2;
import co.evmetec.network2.v2.responses.CreatePaymentMethodResponse;

import com.hbb20.CountryCodePicker;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import ernestoyaquello.com.verticalstepperform.VerticalStepperFormLayout;
import ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the stepper-form callbacks (createStepContentView, onStepOpening, sendData) and the
 * click, focus and country listeners itself, so every field and dialog reports back to this
 * activity.
 */
public class AddPaymentMethod2 extends AppCompatActivity implements VerticalStepperForm,
        View.OnClickListener, View.OnFocusChangeListener, CountryCodePicker.OnCountryChangeListener {

    /**
     * Tag handed to GlobalActions.handleOtherResponseErrors when the create request fails with a
     * status other than 401.
     */
    private static final String DIALOG_ERROR = "dialogError";
    /**
     * Values stored in mGender and sent in the request; the gender list shows localized labels,
     * but only these constants leave the device.
     */
    private static final String GENDER_MALE = "MALE";
    private static final String GENDER_FEMALE = "FEMALE";
    private static final String GENDER_DIVERS = "DIVERS";

    /**
     * Bundle keys for state that lives outside the views and must survive recreation.
     */
    private static final String EXTRA_BIRTH_DATE = "birthDate";
    private static final String EXTRA_GENDER = "gender";
    private static final String TAG = "AddPayment";

    /**
     * Bundle key recording whether the passenger observer should be attached again after
     * recreation.
     */
    private static final String EXTRA_SHOULD_FILL_USER_DETAILS = "shouldFlllUserDetails";
    /**
     * Matched in onActivityResult to recognise results coming back from EditTextActivity.
     */
    private static final int REQUEST_CODE_EDIT_FIELD = 124;

    private VerticalStepperFormLayout verticalStepperFormLayout;
    /**
     * Fixed "yyyy-MM-dd" pattern in English, used both to write birthDate and to parse it back
     * when a date picker reopens.
     */
    private SimpleDateFormat calSimpleDateFormat;
    private SimpleDateFormat localSimpleDateFormat;

    private PassengerViewModel passengerViewModel;
    private VHolderStep1 vHolderStep1;
    private VHolderStep2 vHolderStep2;
    /**
     * Kept so onClick can remove exactly the observer that subscribeuiPassenger registered.
     */
    private Observer<PassengerEntity> passengerEntityObserver;

    /**
     * Date of birth as "yyyy-MM-dd", e.g. "1990-01-15"; the request sends this, not the localized
     * text shown in the dateOfBirth field.
     */
    private String birthDate;
    /**
     * One of the GENDER_ constants, or null until a choice is made; the spinner date picker opens
     * the gender list only while this is null or empty.
     */
    private String mGender;

    private VHolder vholder;
    /**
     * True until the user taps any field; while true, every passenger update from the view model
     * overwrites the step-one fields.
     */
    private boolean shouldPreFillUserDetails;

    /**
     * Views of the personal-information step, looked up each time createPersonalInformationStep
     * inflates its layout.
     */
    static class VHolderStep1 {
        TextView firstName;
        TextView lastName;
        TextView email;
        TextView dateOfBirth;
        TextView gender;

        VHolderStep1(View view) {
            this.firstName = view.findViewById(R.id.filed_first_name);
            this.lastName = view.findViewById(R.id.filed_last_name);
            this.email = view.findViewById(R.id.filed_email);
            this.dateOfBirth = view.findViewById(R.id.filed_date_of_birth);
            this.gender = view.findViewById(R.id.filed_gender);
        }
    }

    /**
     * Views of the billing step; country is a picker with a selected entry rather than a text
     * field.
     */
    static class VHolderStep2 {
        TextView streetAddress;
        TextView city;
        CountryCodePicker country;
        TextView zipCode;

        VHolderStep2(View view) {
            this.streetAddress = view.findViewById(R.id.filed_street_address);
            this.city = view.findViewById(R.id.filed_city);
            this.country = view.findViewById(R.id.filed_country);
            this.zipCode = view.findViewById(R.id.filed_zip_code);
        }
    }

    /**
     * Wraps the full-screen loading indicator shown while the create request is in flight.
     */
    static class VHolder {
        View loadingIndicatorContainer;

        VHolder(AppCompatActivity activity) {
            this.loadingIndicatorContainer = activity.findViewById(R.id.loadingIndicatorContrainer);
        }

        /**
         * GONE rather than INVISIBLE, so the hidden container takes no layout space.
         */
        void setShowProgress(boolean show) {
            if (show) {
                this.loadingIndicatorContainer.setVisibility(View.VISIBLE);
            } else {
                this.loadingIndicatorContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_method2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        verticalStepperFormLayout = findViewById(R.id.vertical_stepper_form);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The English locale keeps the digits and layout of birthDate independent of the device
        // locale, so the server always receives the same form.
        calSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        // Defaults to pre-filling; a saved state overrides it, so a user who already edited fields
        // does not get them replaced by stored passenger data after recreation.
        shouldPreFillUserDetails = true;
        if (savedInstanceState != null) {
            birthDate = savedInstanceState.getString(EXTRA_BIRTH_DATE);
            mGender = savedInstanceState.getString(EXTRA_GENDER);
            shouldPreFillUserDetails = savedInstanceState.getBoolean(EXTRA_SHOULD_FILL_USER_DETAILS);
        }


        // Two labels give two steps, numbered 0 and 1 in createStepContentView, onStepOpening and
        // the setStepAs calls.
        String[] mySteps = getStepsLabel();
        int colorPrimary = ContextCompat.getColor(getBaseContext(), R.color.vertical_swiper_primary);
        int colorPrimaryDark = ContextCompat.getColor(getBaseContext(), R.color.colorPrimaryDark);

        // Looks up the indicator in the activity layout, so it has to run after setContentView.
        vholder = new VHolder(this);

        // Finally, we initialize the vertical stepper form
        VerticalStepperFormLayout.Builder.newInstance(verticalStepperFormLayout, mySteps, this, this)
                .primaryColor(colorPrimary)
                .primaryDarkColor(colorPrimaryDark)
                .displayBottomNavigation(false)
                .materialDesignInDisabledSteps(true)
                .showVerticalLineWhenStepsAreCollapsed(true)
                .submitText(getString(R.string.add_payment_method2_submit_text))
                .nextText(getString(R.string.add_payment_method2_next_button))
                .init();


        passengerViewModel = ViewModelProviders.of(this).get(PassengerViewModel.class);
        // Observing only while pre-filling lets a recreated activity keep values the user already
        // edited.
        if(shouldPreFillUserDetails){
            subscribeuiPassenger(passengerViewModel);
        }
        // Observed on every creation, so whenever the should-login flag becomes true this form
        // closes.
        subscribeToLogin();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Re-evaluates both steps against the restored field contents; this relies on the step
        // views having been built during the stepper initialisation in onCreate.
        checkPersonalInformationStep();
        checkBillingInformationStep();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        passengerEntityObserver = null;
        passengerViewModel = null;
    }


    private void subscribeToLogin(){
        LoginViewModel loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        loginViewModel.getShouldLogin().observe(this, shouldLogin -> {
            // A null value counts as false, so the activity stays open.
            if(shouldLogin != null && shouldLogin){
                finish();
            }
        });
    }

    /**
     * The observer is bound to this activity's lifecycle, so it receives updates only while the
     * activity is active.
     */
    private void subscribeuiPassenger(PassengerViewModel viewModel){

        Observer<PassengerEntity> observer = (PassengerEntity passengerEntity) -> {
            // A null entity leaves every field untouched; gender is never pre-filled, so mGender
            // keeps whatever the user chose.
            if (passengerEntity != null) {
                vHolderStep1.firstName.setText(passengerEntity.getFirstName());
                vHolderStep1.lastName.setText(passengerEntity.getLastName());
                vHolderStep1.email.setText(passengerEntity.getEmail());
                if(passengerEntity.getDateOfBirth() != null){
                    Date passengerDob = passengerEntity.getDateOfBirth();
                    // The stored Date goes through the system time zone to a local date, then to a
                    // short localized form; 15 January 1990 is shown in the device's short style
                    // while birthDate becomes "1990-01-15".
                    String text = DateTimeFormatter
                            .ofLocalizedDate(FormatStyle.SHORT)
                            .format(DateTimeUtils.toInstant(passengerDob).atZone(ZoneId.systemDefault()).toLocalDate());
                    vHolderStep1.dateOfBirth.setText(text);
                    // No date of birth clears the shown text but leaves birthDate as it was.
                    birthDate = calSimpleDateFormat.format(passengerDob.getTime());
                }else
                    vHolderStep1.dateOfBirth.setText(null);
            }
        };

        passengerEntityObserver = observer;
        viewModel.getPassenger().observe(this, observer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only state held outside the views is saved; field contents are left to the views.
        outState.putString(EXTRA_BIRTH_DATE, birthDate);
        outState.putString(EXTRA_GENDER, mGender);
        outState.putBoolean(EXTRA_SHOULD_FILL_USER_DETAILS, shouldPreFillUserDetails);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the loader on every return, e.g. after coming back from EditTextActivity; the null
        // check covers a resume before onCreate set vholder.
        if(vholder != null){
            vholder.setShowProgress(false);
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard with the implicit flag on each resume.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
    }

    /**
     * Labels are uppercased and added in step order, so the array index is the step number.
     */
    private String[] getStepsLabel() {
        List<String> stepsList = new ArrayList<>();
        String personalInformationStep = getString(R.string.add_payment_method2_step1_personal_information_label);
        stepsList.add(personalInformationStep.toUpperCase());

        String billingInformationStep = getString(R.string.add_payment_method2_step2_billing_information_label);
        stepsList.add(billingInformationStep.toUpperCase());

        return stepsList.toArray(new String[stepsList.size()]);
    }

    /**
     * Creates the content view of the given step.
     *
     * @param stepNumber The step number.
     * @return The corresponding view.
     */
    @Override
    public View createStepContentView(int stepNumber) {
        // Any step number other than 0 or 1 yields null.
        View stepContentView = null;

        switch (stepNumber) {
            case 0:
                stepContentView = createPersonalInformationStep();
                break;
            case 1:
                stepContentView = createBillingInformationStep();
                break;
        }

        return stepContentView;
    }

    private View createPersonalInformationStep() {
        // We create the first step view using the custom layout
        View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.payment_method_step1_personal_information, null, false);

        // We can define the width and height parameters of the view
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Replaces the step-one holder, so later reads of vHolderStep1 see the views of this
        // inflation.
        vHolderStep1 = new VHolderStep1(view);

        // A null key listener plus no focus makes each field display-only; its value changes only
        // through the onClick routes.
        vHolderStep1.firstName.setKeyListener(null);
        vHolderStep1.firstName.setOnClickListener(this);
        vHolderStep1.firstName.setFocusable(false);
        vHolderStep1.lastName.setKeyListener(null);
        vHolderStep1.lastName.setOnClickListener(this);
        vHolderStep1.lastName.setFocusable(false);
        vHolderStep1.email.setKeyListener(null);
        vHolderStep1.email.setOnClickListener(this);
        vHolderStep1.email.setFocusable(false);
        vHolderStep1.dateOfBirth.setKeyListener(null);
        vHolderStep1.dateOfBirth.setOnClickListener(this);
        vHolderStep1.dateOfBirth.setFocusable(false);
        vHolderStep1.gender.setKeyListener(null);
        vHolderStep1.gender.setOnClickListener(this);
        vHolderStep1.gender.setFocusable(false);

        return view;
    }

    private View createBillingInformationStep() {

        View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.payment_method_step2_billing_information, null, false);

        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Replaces the step-two holder, so createPaymentRequestBody and
        // checkBillingInformationStep read these views.
        vHolderStep2 = new VHolderStep2(view);

        //remove click listeners
        vHolderStep2.zipCode.setOnClickListener(null);
        vHolderStep2.city.setOnClickListener(null);
        vHolderStep2.streetAddress.setOnClickListener(null);

        //add click listeners
        vHolderStep2.zipCode.setOnClickListener(this);
        vHolderStep2.city.setOnClickListener(this);
        vHolderStep2.streetAddress.setOnClickListener(this);

        //lock editText fields
        vHolderStep2.zipCode.setFocusable(false);
        vHolderStep2.city.setFocusable(false);
        vHolderStep2.streetAddress.setFocusable(false);

        //set default country based on the device locale
        vHolderStep2.country.setCurrentTextGravity(CountryCodePicker.TextGravity.LEFT);
        // Preselects the country from the device locale's region code; the user may change it in
        // the picker.
        vHolderStep2.country.setCountryForNameCode(Locale.getDefault().getCountry());
        vHolderStep2.country.setOnCountryChangeListener(this);
        return view;
    }

    /**
     * Needs no work, since the selected country is read directly when the request body is built.
     */
    @Override
    public void onCountrySelected() {

    }

    /**
     * This method will be called when the user selects the step or it moves to the next one
     * automatically after marking the current one as completed.
     *
     * @param stepNumber The step number.
     */
    @Override
    public void onStepOpening(int stepNumber) {


        // Revalidates the step being opened, so its completed mark matches the current field text.
        switch (stepNumber) {
            case 0:
                checkPersonalInformationStep();
                break;
            case 1:
                checkBillingInformationStep();
                break;
        }
    }

    private void checkPersonalInformationStep() {
        final boolean isValid = vHolderStep1.firstName.length() >= 1 &&
                vHolderStep1.lastName.length() >= 1 &&
                vHolderStep1.gender.length() >= 1 &&
                vHolderStep1.dateOfBirth.length() >= 1 &&
                vHolderStep1.email.length() >= 1 &&
                Patterns.EMAIL_ADDRESS.matcher(vHolderStep1.email.getText().toString()).matches();

        if (isValid) {
            verticalStepperFormLayout.setStepAsCompleted(0);
        } else {
            // Marks step 0 incomplete without passing an error message.
            verticalStepperFormLayout.setStepAsUncompleted(0, null);
        }
    }

    private void checkBillingInformationStep() {
        // Requires non-empty street, city and zip; the country picker is not checked.
        final boolean isValid = vHolderStep2.streetAddress.length() >= 1 &&
                vHolderStep2.city.length() >= 1 &&
                vHolderStep2.zipCode.length() >= 1;

        if (isValid) {
            verticalStepperFormLayout.setStepAsCompleted(1);
        } else {
            verticalStepperFormLayout.setStepAsUncompleted(1, null);
        }
    }


    /**
     * Reads the views at call time, but takes birthDate and gender from the fields holding server
     * values rather than from the displayed text.
     */
    private CreatePaymentRequestBodyV2 createPaymentRequestBody() {
        CreatePaymentRequestBodyV2 requestBodyV2 = new CreatePaymentRequestBodyV2();
        requestBodyV2.birthDate = birthDate;
        requestBodyV2.countryCode = vHolderStep2.country.getSelectedCountryNameCode();
        requestBodyV2.firstName = vHolderStep1.firstName.getText().toString();
        requestBodyV2.lastName = vHolderStep1.lastName.getText().toString();
        requestBodyV2.gender = mGender;

        requestBodyV2.place= vHolderStep2.city.getText().toString();
        requestBodyV2.street =vHolderStep2.streetAddress.getText().toString();
        // "10115" becomes 10115; "01067" becomes 1067, losing the leading zero; a value with
        // letters or spaces throws, is only logged, and postCode keeps whatever
        // CreatePaymentRequestBodyV2 starts with.
        try{
            requestBodyV2.postCode = Long.valueOf(vHolderStep2.zipCode.getText().toString());
        }catch (NumberFormatException nfx){
            Log.v(TAG, "sendData", nfx);
        }
        requestBodyV2.email = vHolderStep1.email.getText().toString();

        return requestBodyV2;
    }

    @Override
    public void sendData() {

        // Submission callback of the stepper form; the body reflects the fields at this moment.
        final CreatePaymentRequestBodyV2 requestBodyV2 = createPaymentRequestBody();

        try {
            // The loader stays up until a callback hides it, or until success finishes the
            // activity.
            vholder.setShowProgress(true);
            final Callback<CreatePaymentMethodResponse> stripeRedirectUrlCallback = new Callback<CreatePaymentMethodResponse>() {
                @Override
                public void onResponse(Call<CreatePaymentMethodResponse> call, Response<CreatePaymentMethodResponse> response) {
                    // On success the redirect URL goes to PaymentWebActivity as the "url" extra,
                    // and finish removes this form from the back stack.
                    if(response.isSuccessful()){
                        Intent intent = new Intent(getBaseContext(), PaymentWebActivity.class);
                        intent.putExtra("url", response.body().getData().redirectUrl);
                        startActivity(intent);
                        finish();
                    }else if(response.code() == 401){
                        if (vholder != null) {
                            vholder.setShowProgress(false);
                        }
                        ((EvmeTecApp)getApplication()).getRepository().setShouldLogin(true);
                    } else {
                        if (vholder != null) {
                            vholder.setShowProgress(false);
                        }
                        // Any other error status hands the error body to GlobalActions with
                        // DIALOG_ERROR as its tag.
                        GlobalActions.handleOtherResponseErrors(AddPaymentMethod2.this, response.errorBody(), DIALOG_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<CreatePaymentMethodResponse> call, Throwable t) {
                    // A network failure only hides the loader and logs; no message reaches the
                    // user.
                    if (vholder != null) {
                        vholder.setShowProgress(false);
                    }
                    Log.v(TAG, "onFailure:sendData:createPaymentMethod", t);
                }
            };

            // Retrofit's enqueue sends the call asynchronously, and its callbacks arrive later on
            // the Android main thread.
            RestClientV2.getClient(getBaseContext()).api.createPaymentMethod(requestBodyV2)
                    .enqueue(stripeRedirectUrlCallback);

        } catch (CredentialException e) {
            // Raised by getClient before anything is sent, so the loader shown above has to be
            // hidden here.
            vholder.setShowProgress(false);
            Log.v(TAG, "sendData:createPaymentMethod", e);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQUEST_CODE_EDIT_FIELD with RESULT_OK change a field; a cancelled edit
        // leaves the old text.
        switch (requestCode) {
            case REQUEST_CODE_EDIT_FIELD:
                if (resultCode == RESULT_OK) {
                    updateTextWithResult(data);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * EditTextActivity returns the field's view id, so any field can be updated by looking it up
     * in the activity; a missing id falls back to 0.
     */
    private void updateTextWithResult(Intent data) {
        String fieldValue = data.getStringExtra("fieldValue");
        int fieldId = data.getIntExtra("fieldId", 0);
        TextView textView = findViewById(fieldId);
        textView.setText(fieldValue);

        // Both steps are revalidated because the returned id may belong to either one.
        checkPersonalInformationStep();
        checkBillingInformationStep();

        // Chains through empty fields: first name leads to last name, then email, then the date
        // picker, whose callback may open the gender list. Street leads to city, then zip. Filling
        // first name on an empty form thus walks through last name, email, date and gender in
        // turn.
        switch (fieldId){
            case R.id.filed_first_name:
                if(vHolderStep1.lastName.getText().length() < 1){
                    //start the lastName edit  screen
                    startEditTextLastName();
                }
                break;

            case R.id.filed_last_name:
                if(vHolderStep1.email.getText().length() < 1){
                    //start the email edit  screen
                    startEditTextEmail();
                }
                break;
            case R.id.filed_email:
                if(birthDate == null || birthDate.length() < 1){
                    //start the date picker screen
                    showSpinnerDatePicker();
                }
                break;

            case R.id.filed_street_address:
                if(vHolderStep2.city.length() < 1){
                    //start the city edit  screen
                    startEditTextCity();
                }
                break;

            case R.id.filed_city:
                if(vHolderStep2.zipCode.getText().length() < 1){
                    //start the zip code edit  screen
                    startEditTextZipCode();
                }
                break;

        }
    }

    @Override
    public void onClick(View view) {
        //remove the passenger observer
        passengerViewModel.getPassenger().removeObserver(passengerEntityObserver) ;
        shouldPreFillUserDetails = false;

        switch (view.getId()){
            case R.id.filed_first_name:
                // First name and street address go straight to startEditText with the tapped view;
                // the other fields use helpers shared with the chaining in updateTextWithResult.
                startEditText(getString(R.string.payment_method_step1_personal_information_first_name_label), view,
                        3);
                break;

            case R.id.filed_last_name:
                //start the lastName edit  screen
                startEditTextLastName();
                break;

            case R.id.filed_email:
                //start the email edit  screen
                startEditTextEmail();
                break;

            case R.id.filed_date_of_birth:
                //start the date picker screen
                showSpinnerDatePicker();
                break;

            case R.id.filed_gender:
                showGenderPicker();
                break;

            case R.id.filed_street_address:
                startEditText(getString(R.string.payment_method_step2_billing_information_street_address_label), view,
                        4);
                break;

            case R.id.filed_city:
                //start the city edit  screen
                startEditTextCity();
                break;

            case R.id.filed_zip_code:
                //start the zip code edit  screen
                startEditTextZipCode();
                break;
        }
    }

    /**
     * Shared by the click handler and the city chain step; the integer reaches EditTextActivity
     * unchanged as "fieldType".
     */
    private void startEditTextZipCode() {
        startEditText(getString(R.string.payment_method_step2_billing_information_zip_code_label), vHolderStep2.zipCode,
                2);
    }

    private void startEditTextCity() {
        startEditText(getString(R.string.payment_method_step2_billing_information_city_label), vHolderStep2.city,
                4);
    }

    private void startEditTextLastName() {
        startEditText(getString(R.string.payment_method_step1_personal_information_last_name_label), vHolderStep1.lastName,
                3);
    }

    private void startEditTextEmail() {
        startEditText(getString(R.string.payment_method_step1_personal_information_email_label), vHolderStep1.email,
                1);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            v.getId();
        }
    }

    private void showGenderPicker() {
        // Labels are fetched once so the chosen index can set the field text; index 0, 1 and 2 map
        // to MALE, FEMALE and DIVERS, following the order in getItems.
        final String[] items = getItems();

        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_gender)
                .setItems(getItems(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                            switch (which){
                                case 0:
                                    vHolderStep1.gender.setText(items[which]);
                                    //set gender
                                    mGender = GENDER_MALE;
                                    break;
                                case 1:
                                    vHolderStep1.gender.setText(items[which]);
                                    //set gender
                                    mGender = GENDER_FEMALE;
                                    break;
                                case 2:
                                    vHolderStep1.gender.setText(items[which]);
                                    //set gender
                                    mGender = GENDER_DIVERS;
                                    break;
                            }



                        // Runs after every selection because gender text is one of step one's
                        // required fields.
                        checkPersonalInformationStep();
                    }
                }).show();
    }


    /**
     * The label order here has to match the index cases in showGenderPicker.
     */
    private String[] getItems() {
        final String[] items =  new String[]{
                getString(R.string.add_payment_method2_gender_male),
                getString(R.string.add_payment_method2_gender_female),
                getString(R.string.add_payment_method2_gender_divers)
        };
        return  items;
    }

    @Deprecated
    private void showDatePicker(){
        Calendar cal = Calendar.getInstance();

        // Opens at 1 January 1990 when birthDate is missing or cannot be parsed as "yyyy-MM-dd".
        if(birthDate == null){
            cal.set(1990, Calendar.JANUARY, 1);
        }else{
            try {
                cal.setTime(calSimpleDateFormat.parse(birthDate));
            } catch (ParseException e) {
                cal.set(1990, Calendar.JANUARY, 1);
            }
        }


        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        DatePickerDialog dialog = new DatePickerDialog(AddPaymentMethod2.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // cal.set changes only the date fields; the time of day stays at the current time
                // when birthDate is formatted.
                cal.set(year, month, dayOfMonth);

                String text = DateTimeFormatter
                        .ofLocalizedDate(FormatStyle.SHORT)
                        .format(DateTimeUtils.toInstant(cal.getTime()).atZone(ZoneId.systemDefault()));


                birthDate = calSimpleDateFormat.format(cal.getTime());

                vHolderStep1.dateOfBirth.setText(text);
                checkPersonalInformationStep();
                // Unlike the spinner picker, this always opens the gender list after a date is
                // set.
                showGenderPicker();
            }
        }, year,month, day);
        DatePicker datePicker = dialog.getDatePicker();
        // Hides the calendar view, leaving the picker's other input mode.
        datePicker.setCalendarViewShown(false);
        dialog.show();
    }

    private void showSpinnerDatePicker(){
        Calendar cal = Calendar.getInstance();

        // Opens at 1 January 1990 when birthDate is missing or unparsable, as in showDatePicker.
        if(birthDate == null){
            cal.set(1990, Calendar.JANUARY, 1);
        }else{
            try {
                cal.setTime(calSimpleDateFormat.parse(birthDate));
            } catch (ParseException e) {
                cal.set(1990, Calendar.JANUARY, 1);
            }
        }


        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), and the same base is passed to defaultDate
        // and comes back in onDateSet.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        com.tsongkha.spinnerdatepicker.DatePickerDialog dialog = new SpinnerDatePickerDialogBuilder()
                .context(AddPaymentMethod2.this)
                .callback(new com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(com.tsongkha.spinnerdatepicker.DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, dayOfMonth);

                        String text = DateTimeFormatter
                                .ofLocalizedDate(FormatStyle.SHORT)
                                .format(DateTimeUtils.toInstant(cal.getTime()).atZone(ZoneId.systemDefault()));


                        // Choosing 3 March 1985 arrives as month 2 and yields birthDate
                        // "1985-03-03", while the field shows the short localized date.
                        birthDate = calSimpleDateFormat.format(cal.getTime());

                        vHolderStep1.dateOfBirth.setText(text);
                        checkPersonalInformationStep();
                        // Continues the fill chain to gender only when none has been chosen yet.
                        if (mGender == null || mGender.length() < 1) {
                            showGenderPicker();
                        }
                    }
                })
                .defaultDate(year, month, day)
                .spinnerTheme(R.style.NumberPickerStyle)
                .title(getString(R.string.payment_method_step1_personal_information_date_of_birth_label))
                .build();

        // Button colours are set when the dialog is shown, since a dialog's buttons are created
        // only when it is first shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                com.tsongkha.spinnerdatepicker.DatePickerDialog alertDialog = (com.tsongkha.spinnerdatepicker.DatePickerDialog)dialog;
                final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.numberPickerPositiveButton));

                final Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.numberPickerNegativeButton));
            }
        });
        dialog.show();
    }

    /**
     * Sends the label, current text, view id and input-type integer to EditTextActivity; the id
     * comes back in the result so updateTextWithResult can find the field. The view must be a
     * TextView, or the cast fails.
     */
    private void startEditText(String fieldLabel, View view, int inputType) {
        int fieldId = view.getId();
        TextView textView = (TextView)view;
        String fieldValue =  textView.getText().toString();

        Intent intent = new Intent(getBaseContext(), EditTextActivity.class);
        intent.putExtra("fieldLabel", fieldLabel);
        intent.putExtra("fieldValue", fieldValue);
        intent.putExtra("fieldId", fieldId);
        intent.putExtra("fieldType", inputType);
        startActivityForResult(intent, REQUEST_CODE_EDIT_FIELD);
    }

}
