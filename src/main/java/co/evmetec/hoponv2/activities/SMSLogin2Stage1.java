/*
 * Collects a phone number for SMS login and asks the server to send a code to it. Two checkboxes
 * gate the next button: a box becomes ticked only through onActivityResult, after its document was
 * agreed to in WebViewActivity, and VHolder.updateButton works out the button state again after
 * each change. Every edit of the prefix field runs a country-name lookup through a content
 * provider, and CountrySearch can fill both fields. showSendSmsConfirmDialog normalises the input
 * into phonePreFix and phone; these are saved across recreation and sent by registerPhone once the
 * user confirms.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.database.SMSProvider;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.requests.RegisterRequestSMS;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First step of the two-stage SMS login: country prefix, phone number and the mandatory terms.
 * After the user confirms the number, registerPassengerSms asks the server to send the code and
 * SmsLogin2Stage2 opens for it with the prefix (without "+") and the number (without one leading
 * zero), the same values the token request later sends.
 */
public class SMSLogin2Stage1 extends AppCompatActivity implements View.OnClickListener,
        HODialogV2.HoDialogListener, TextView.OnEditorActionListener {

    /**
     * Log tag used when the register request fails.
     */
    private static final String TAG = "SMSLogin2Stage1";

    /**
     * Request code for CountrySearch; its result carries the countryCode and countryName extras.
     */
    private static final int REQUEST_CODE_COUNTRY_SEARCH = 421;

    /**
     * Tag of the confirm dialog; onHODialogButtonClicked reacts only to its positive button.
     */
    private static final String HO_DIALOG_VERIFY_SMS_TAG = "verifySms";
    /**
     * Tag shared by both failure dialogs, for a server error and for a failed connection.
     */
    private static final String HO_DIALOG_SIGN_UP_FAIL = "hoDialogSingUpFail";
    /**
     * Keys for the normalised prefix and number, saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_PHONE_PREFIX = "statePhonePreFix";
    private static final String STATE_PHONE = "statePhone";

    private VHolder vHolder;
    /**
     * Prefix without "+", set by showSendSmsConfirmDialog and sent by registerPhone; null until
     * the first attempt.
     */
    private String phonePreFix;
    /**
     * Number without spaces and without one leading zero; registerPhone sends it and hands it on
     * to the code screen.
     */
    private String phone;
    /**
     * The register request in flight, kept so that a new attempt, onPause or onDestroy can cancel
     * it.
     */
    private Call<ResponseBody> registerCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login2_stage1);
        vHolder = new VHolder(this);
        // Only the values last normalised are restored here; the fields' text is not read until
        // the next attempt.
        if (savedInstanceState != null) {
            phonePreFix = savedInstanceState.getString(STATE_PHONE_PREFIX);
            phone = savedInstanceState.getString(STATE_PHONE);
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screens_sms_login2_stage1_title);

        vHolder.nextButton.setOnClickListener(this);
        vHolder.countryName.setOnClickListener(this);
        vHolder.mandatoryTerm1.setOnClickListener(this);
        vHolder.mandatoryTerm2.setOnClickListener(this);
        vHolder.link1.setOnClickListener(this);
        vHolder.link2.setOnClickListener(this);
        vHolder.phone.setOnEditorActionListener(this);
        // From here on, each change to the prefix, including setText from the country search,
        // refreshes the country name.
        vHolder.phonePreFix.addTextChangedListener(new CountryCodeTextWatcher());
        // The prefix the layout (or a restored state) starts with gets its country name at once.
        showCountryOf(vHolder.phonePreFix.getText().toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, i.e. before any attempt; getString then gives null back on
        // restore.
        outState.putString(STATE_PHONE_PREFIX, phonePreFix);
        outState.putString(STATE_PHONE, phone);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A request still running when the screen leaves the foreground is dropped; its onFailure
        // sees isCanceled() and shows nothing.
        if (registerCall != null) {
            registerCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The next button and the keyboard's send action lead to the same checks and the same
        // dialog.
        if (id == R.id.loginAskSendSms) {
            showSendSmsConfirmDialog();
        } else if (id == R.id.countryName) {
            startActivityForResult(new Intent(this, CountrySearch.class), REQUEST_CODE_COUNTRY_SEARCH);
        } else if ((id == R.id.termsMandatoryCheckBox1 && vHolder.mandatoryTerm1.isChecked()) || id == R.id.termsMandatoryLink1) {
            askToRead(vHolder.mandatoryTerm1, getString(R.string.terms_mandatory_link1),
                    SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY);
        } else if ((id == R.id.termsMandatoryCheckBox2 && vHolder.mandatoryTerm2.isChecked()) || id == R.id.termsMandatoryLink2) {
            askToRead(vHolder.mandatoryTerm2, getString(R.string.terms_mandatory_link2),
                    SMSLogin.REQUEST_CODE_LINK_TERMS_OF_SERVICE);
        } else {
            // A box was unticked.
            vHolder.updateButton();
        }
    }

    /**
     * As in SMSLogin, a box is ticked only by agreeing in the document: it is unticked and disabled
     * while the document is open, and onActivityResult re-enables it and ticks it on RESULT_OK.
     */
    private void askToRead(CheckBox box, String link, int requestCode) {
        box.setChecked(false);
        box.setEnabled(false);
        // Unticking the box here also disables the next button while the document is open.
        vHolder.updateButton();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.WEB_VIEW_LINK, link);
        intent.putExtra(WebViewActivity.WEB_VIEW_REQUEST_CODE, requestCode);
        // The same code goes as extra and as request code, so the result arrives in the matching
        // case of onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action is consumed; any other action keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            showSendSmsConfirmDialog();
            return true;
        }
        return false;
    }

    /**
     * As in SMSLogin, no dialog opens while the prefix or the number is empty or a box is unticked.
     * One leading zero of the number is dropped, e.g. "0151 234" is sent as "151234".
     */
    private void showSendSmsConfirmDialog() {
        // Every "+" is removed, not only a leading one, and surrounding spaces are trimmed, e.g. "
        // +49" gives "49".
        phonePreFix = vHolder.phonePreFix.getText().toString().replace("+", "").trim();
        String typed = vHolder.phone.getText().toString().replace(" ", "");
        // Only one zero is dropped: "00151" becomes "0151", and "0" alone becomes empty, which the
        // check below rejects.
        phone = typed.startsWith("0") ? typed.substring(1) : typed;

        // Both fields are stored before this check, so a rejected attempt still overwrites the
        // values saved for recreation.
        if (phonePreFix.length() == 0 || phone.length() == 0 || !vHolder.isTermsChecked()) {
            return;
        }
        // The message shows the prefix with its "+" put back and the number exactly as it will be
        // sent.
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.login_send_sms_alert_title)
                .setMessage(getString(R.string.login_send_sms_alert_message_format, "+" + phonePreFix, phone))
                .setPositiveButton(R.string.login_send_sms_alert_positive)
                .setNegativeButton(R.string.login_send_sms_alert_negative)
                .show(getSupportFragmentManager(), HO_DIALOG_VERIFY_SMS_TAG);
    }

    @Override
    public void onHODialogButtonClicked(String tag, int button) {
        if (HO_DIALOG_VERIFY_SMS_TAG.equals(tag) && button == HODialogV2.BUTTON_POSITIVE) {
            registerPhone();
        }
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialogFragment) {
        // No dialog on this screen shows a list.
        return null;
    }

    /**
     * Asks the server to send the code. Only an accepted request opens the code screen; this
     * screen stays below it, so "resend" there comes back here.
     */
    private void registerPhone() {
        // A new attempt cancels any earlier request still running.
        if (registerCall != null) {
            registerCall.cancel();
        }
        registerCall = RestClientIV2.getClient(this).iApi
                .registerPassengerSms(new RegisterRequestSMS(phonePreFix, phone));
        // While progress shows, the next button is disabled, so the same number cannot be sent
        // twice by tapping.
        vHolder.showProgress(true);
        registerCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // vHolder is null once onDestroy has run, so a late callback touches no views.
                if (vHolder == null) return;
                vHolder.showProgress(false);
                // On success the code screen receives the same values the confirm dialog showed,
                // and this screen is not finished.
                if (response.isSuccessful()) {
                    Intent intent = new Intent(getBaseContext(), SmsLogin2Stage2.class);
                    intent.putExtra(SmsLogin2Stage2.EXTRA_PHONE_PREFIX, phonePreFix);
                    intent.putExtra(SmsLogin2Stage2.EXTRA_PHONE_NO_PREFIX, phone);
                    startActivity(intent);
                } else {
                    // A server rejection is passed to the shared error handler with the failure
                    // tag.
                    GlobalActions.handleOtherResponseErrors(SMSLogin2Stage1.this,
                            response.errorBody(), HO_DIALOG_SIGN_UP_FAIL);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.v(TAG, "registerPassengerSms onFailure", t);
                if (vHolder == null) return;
                vHolder.showProgress(false);
                // Requests cancelled by a new attempt or by onPause end here without a dialog.
                if (call.isCanceled()) return;
                new HODialogV2.Builder(SMSLogin2Stage1.this, R.style.HoDialogV2)
                        .setTitle(R.string.sign_up_fail)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), HO_DIALOG_SIGN_UP_FAIL);
                // Only real communication failures reach Crashlytics, after the dialog is shown.
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_COUNTRY_SEARCH:
                // A cancelled search leaves both fields as they were.
                if (resultCode == RESULT_OK && data != null) {
                    // Setting the prefix runs the watcher, which looks the name up again.
                    vHolder.phonePreFix.setText(data.getStringExtra("countryCode"));
                    // Set after the prefix, so the picked name replaces whatever the lookup just
                    // wrote.
                    vHolder.countryName.setText(data.getStringExtra("countryName"));
                }
                break;
            case SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY:
                // Re-enabled whatever the result; ticked only on RESULT_OK, so going back or
                // cancelling leaves it unticked.
                vHolder.mandatoryTerm1.setEnabled(true);
                vHolder.mandatoryTerm1.setChecked(resultCode == RESULT_OK);
                break;
            case SMSLogin.REQUEST_CODE_LINK_TERMS_OF_SERVICE:
                vHolder.mandatoryTerm2.setEnabled(true);
                vHolder.mandatoryTerm2.setChecked(resultCode == RESULT_OK);
                break;
        }
        // Runs for every result, the country search included, so the button stays in line with the
        // boxes.
        vHolder.updateButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (registerCall != null) {
            registerCall.cancel();
        }
        vHolder = null;
    }

    /**
     * Looks the prefix up in the country table, e.g. "+49" shows Germany; an unknown prefix shows
     * the illegal-code text.
     */
    private void showCountryOf(String prefix) {
        // An empty prefix skips the query; only onCreate can pass one, since the watcher puts "+"
        // back first.
        if (prefix.length() == 0) {
            vHolder.countryName.setText(R.string.login_illegal_country_code);
            return;
        }
        // The prefix as typed, "+" included, becomes the last path segment of the query URI.
        Uri uri = Uri.withAppendedPath(SMSProvider.COUNTRY_CODE_CONTENT_URI, prefix);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The country name is read from the suggest_text_1 column of the first row.
            vHolder.countryName.setText(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
        } else {
            vHolder.countryName.setText(R.string.login_illegal_country_code);
        }
        // Closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * An inner class, because afterTextChanged calls the activity's showCountryOf.
     */
    class CountryCodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The field always keeps its "+"; appending it re-enters here for the lookup.
            if (s.length() == 0) {
                s.append("+");
            } else {
                showCountryOf(s.toString());
            }
        }
    }

    /**
     * Views of the first login step, plus the rule that the next button is enabled only with both
     * boxes ticked and no request running.
     */
    static class VHolder {
        final View nextButton;
        final EditText phonePreFix;
        final EditText phone;
        final TextView countryName;
        final CheckBox mandatoryTerm1;
        final CheckBox mandatoryTerm2;
        final View link1;
        final View link2;
        final View progress;

        VHolder(AppCompatActivity a) {
            nextButton = a.findViewById(R.id.loginAskSendSms);
            phonePreFix = a.findViewById(R.id.phonePreFix);
            phone = a.findViewById(R.id.login_phone_number);
            countryName = a.findViewById(R.id.countryName);
            mandatoryTerm1 = a.findViewById(R.id.termsMandatoryCheckBox1);
            mandatoryTerm2 = a.findViewById(R.id.termsMandatoryCheckBox2);
            link1 = a.findViewById(R.id.termsMandatoryLink1);
            link2 = a.findViewById(R.id.termsMandatoryLink2);
            progress = a.findViewById(R.id.progress);
            // Called at construction, so the button starts disabled unless the layout ticks both
            // boxes.
            updateButton();
        }

        boolean isTermsChecked() {
            return mandatoryTerm1.isChecked() && mandatoryTerm2.isChecked();
        }

        void updateButton() {
            nextButton.setEnabled(isTermsChecked());
        }

        void showProgress(boolean show) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
            // Hiding progress works the button state out again from the boxes instead of simply
            // enabling it.
            nextButton.setEnabled(!show && isTermsChecked());
        }
    }
}
