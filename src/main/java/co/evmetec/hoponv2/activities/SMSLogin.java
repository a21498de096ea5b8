/*
 * Runs a two-stage phone-number login. In stage one the user picks a country prefix, types a
 * number and ticks the mandatory terms boxes; a confirm dialog then sends an SMS registration
 * request. In stage two a countdown and a digit-code widget are shown, and the entered code is
 * exchanged for a token. The country name is looked up from the prefix through SMSProvider, once
 * by a loader at creation and afterwards by a text watcher. phone, phonePreFix, requestMode and
 * loaded survive recreation through the saved-instance bundle. VHolder owns the views and the
 * switch between stages. A successful token response stores credentials, resets the cache and
 * starts Splash.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.common.HOPushManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.DigitCodeWidget;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.database.SMSProvider;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.HOPStorage;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.TokenV2;
import co.evmetec.network2.v2.requests.RegisterRequestSMS;
import co.evmetec.network2.v2.requests.TokenRequest;
import co.evmetec.network2.v2.responses.TokenResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SMSLogin extends AppCompatActivity implements
                                                   View.OnClickListener,
                                                   HODialogV2.HoDialogListener,
                                                   TextView.OnEditorActionListener,
                                                   TextWatcher,
                                                   LoaderManager.LoaderCallbacks<Cursor>,
                                                   View.OnLongClickListener,
                                                   DigitCodeWidget.DigitCodeListener {
    private static final String TAG = "SMSLogin";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_BOOLEAN_LOADED = "extraLoaded";
    private static final String EXTRA_REQUEST_MODE = "extraRequestMode";
    private static final String EXTRA_PHONE_NO_PREFIX = "extraPhoneNoPrefix";
    private static final String EXTRA_PHONE_PREFIX = "extraPhonePrefix";

    private static final int REQUEST_CODE_COUNTRY_SEARCH = 421;
    /**
     * Each code is passed to WebViewActivity both as the startActivityForResult request code and
     * as its "request_code" extra; onActivityResult reacts only to the two non-"WITHOUT_BUTTONS"
     * codes.
     */
    public static final int REQUEST_CODE_LINK_PRIVACY_POLICY = 580;
    public static final int REQUEST_CODE_LINK_TERMS_OF_SERVICE = 740;
    public static final int REQUEST_CODE_LINK_PRIVACY_POLICY_WITHOUT_BUTTONS = 860;
    public static final int REQUEST_CODE_LINK_TERMS_OF_SERVICE_WITHOUT_BUTTONS = 920;

    /**
     * Dialog tags. onHODialogButtonClicked acts only on the SMS confirmation tag; the fail tag is
     * used only to show error dialogs.
     */
    private static final String HO_DIALOG_VERIFY_SMS_TAG = "verifySms";
    private static final String HO_DIALOG_SIGN_UP_FAIL = "hoDialogSingUpFail";

    /**
     * Set in onCreate and nulled in onDestroy, which is why the network failure callbacks check it
     * before use.
     */
    private VHolder vHolder;
    /**
     * National number with at most one leading zero removed; it is written by
     * showSendSmsConfirmDialog and read by the register and token requests.
     */
    private String phone;
    /**
     * Country prefix digits without the "+", or the fixed value used by the long-press path.
     */
    private String phonePreFix;
    /**
     * True once onLoadFinished has filled in the default country; it is saved so that a recreated
     * activity does not overwrite the restored prefix.
     */
    private boolean loaded;
    /**
     * Stage flag for saving and restoring only (true is stage one); while running, the live value
     * is VHolder.requestMode, copied here in onSaveInstanceState.
     */
    private boolean requestMode;
    /**
     * In-flight requests, kept so that onPause and onSaveInstanceState can cancel them.
     */
    private Call<ResponseBody> registerCall;
    private Call<TokenResponseBodyV2> tokenCall;

    /**
     * Terms links read from string resources in onCreate; an empty string means the link is not
     * opened.
     */
    String link1;
    String link2;

    /**
     * Strips one leading zero only, e.g. "07700900123" becomes "7700900123" and "00123" becomes
     * "0123"; an empty string is returned unchanged.
     */
    private static String removeLeadingZero(String phone) {
        if (phone.length() > 0 && phone.startsWith("0")) {
            return phone.substring(1);
        }
        return phone;
    }

    /**
     * Callback received when a button is clicked on a dialog.
     */
    @Override public void onHODialogButtonClicked(String tag, int click) {
        // Dialogs shown under other tags (the fail dialogs) fall through and are ignored.
        if (tag.equals(HO_DIALOG_VERIFY_SMS_TAG)) {
            switch (click) {

                case 1:
                    // Uses the prefix and number stored when the confirmation dialog was shown,
                    // not the current field text.
                    RegisterRequestSMS r = new RegisterRequestSMS(phonePreFix, phone);
                    registerCall = RestClientIV2.getClient(this).iApi
                            .registerPassengerSms(r);
                    // Leaves before the progress view is shown, so a missing call leaves the
                    // screen unchanged.
                    if (registerCall == null) return;
                    vHolder.progress.setVisibility(View.VISIBLE);
                    registerCall
                            .enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call,
                                                       Response<ResponseBody> response) {
                                    Log.v(TAG, "onResponse");
                                    vHolder.progress.setVisibility(View.GONE);
                                    // success
                                    if (response.isSuccessful()) {
                                        // A successful registration moves to stage two, which
                                        // starts the 45-second countdown and opens the keyboard on
                                        // the code widget.
                                        vHolder.setRequestMode(false);
                                    } else {
                                        // error
                                        GlobalActions.handleOtherResponseErrors(
                                                SMSLogin.this,
                                                response.errorBody(),
                                                HO_DIALOG_SIGN_UP_FAIL);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    Log.v(TAG, "onResponse");
                                    if (vHolder != null) {
                                        vHolder.progress.setVisibility(View.GONE);
                                    }
                                    // Cancellation only comes from cancelForegroundRequests (pause
                                    // or state save), so no error dialog is shown for it.
                                    if (call.isCanceled()) {
                                        return;
                                    }
                                    // error
                                    new HODialogV2.Builder(SMSLogin.this, R.style.HoDialogV2)
                                            .setTitle(R.string.sign_up_fail)
                                            .setMessage(R.string.dialog_message_communication_error)
                                            .setPositiveButton(R.string.all_action_dismiss)
                                            .show(getSupportFragmentManager(),
                                                    HO_DIALOG_SIGN_UP_FAIL);
                                    FirebaseCrashlytics.getInstance().recordException(t);
                                }
                            });
                    break;

                case 2:
                    vHolder.setRequestMode(true);
                    break;
            }
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Requests are cancelled before saving. Because cancelled calls return early in onFailure
        // and nothing re-sends them, a request in flight during recreation is dropped and the user
        // must send again.
        cancelForegroundRequests();
        VHolder v = vHolder;
        if (v != null) {
            // Copies the live stage from the holder so the recreated activity reopens on the same
            // stage.
            requestMode = vHolder.requestMode;
        }
        outState.putBoolean(EXTRA_BOOLEAN_LOADED, loaded);
        outState.putBoolean(EXTRA_REQUEST_MODE, requestMode);
        outState.putString(EXTRA_PHONE_NO_PREFIX, phone);
        outState.putString(EXTRA_PHONE_PREFIX, phonePreFix);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each call is null until first created; cancelling an already finished call has no effect on
     * the result it already delivered.
     */
    private void cancelForegroundRequests() {
        Call<ResponseBody> call = registerCall;
        if (call != null) {
            call.cancel();
        }

        Call<TokenResponseBodyV2> token = tokenCall;
        if (token != null) {
            token.cancel();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        cancelForegroundRequests();
    }

    /**
     * The keyboard send action on the phone field behaves like the next button, always using the
     * prefix typed in the field.
     */
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            showSendSmsConfirmDialog(false);
            return true;
        }
        return false;
    }

    /**
     * Sends the SMS code for a token. Any earlier token call is cancelled first, so only the
     * latest code's response is acted on. The stored identifier joins prefix and number without a
     * separator, e.g. "44" + "7700900123" gives "447700900123".
     */
    private void sendVerificationCode(String smsToken) {
        String fullPhone = phonePreFix + phone;
        TokenRequest tokenRequest = new TokenRequest(phonePreFix, phone, smsToken);

        Call<TokenResponseBodyV2> call = tokenCall;
        if (call != null) {
            call.cancel();
        }

        // The second argument is the literal "sms"; the call is stored in tokenCall so pause or
        // state save can cancel it.
        tokenCall = RestClientIV2.getClient(getBaseContext()).iApi
                .token(tokenRequest, "sms");

        vHolder.progress.setVisibility(View.VISIBLE);
        tokenCall.enqueue(new Callback<TokenResponseBodyV2>() {
            @Override
            public void onResponse(Call<TokenResponseBodyV2> call,
                                   Response<TokenResponseBodyV2> response) {
                vHolder.progress.setVisibility(View.GONE);

                if (response.isSuccessful()) {
                    TokenV2 tr = response.body().getData();
                    // A successful response without data just returns; the progress view is
                    // already hidden and the user stays on stage two.
                    if (tr == null) {
                        return;
                    }
                    try {
                        // checkData throws DataCheckException for an unusable token, which skips
                        // all storage steps and lands in the catch below.
                        tr.checkData();
                        Log.v(TAG, "token" + tr);
                        SecureStorageV2 credentialStorage =
                                SecureStorageV2.getInstance(getBaseContext());
                        // The token and identifier are stored and handed to RestClientV2 before
                        // the passenger update further down is sent through that same client.
                        credentialStorage.setToken(tr.token);
                        credentialStorage.setUserIdentifier(fullPhone);
                        RestClientV2.getClient(getBaseContext()).updateToken(tr.token);
                        // The cache is cleared first, then the passenger is stored under
                        // "keyPassenger" with an expiry seven days from now, e.g. a login at noon
                        // on the 1st gives noon on the 8th.
                        HOCacheManager.getInstance(getBaseContext(),
                                RestClientV2.createGson()).clearCache();
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                        HOCacheManager.getInstance(getBaseContext(),
                                RestClientV2.createGson()).syncPutInCache(
                                "keyPassenger", calendar.getTime(), tr.passenger);
                        HOPushManager.getInstance().setPhoneNumber(fullPhone);

                        // When no OneSignal user id is available, no passenger update is sent;
                        // when one is, the update's response and failure are both ignored, and a
                        // CredentialException is only printed.
                        String playerId = OneSignal.getPermissionSubscriptionState()
                                .getSubscriptionStatus().getUserId();
                        PassengerV2 passengerV2 = new PassengerV2();
                        passengerV2.oneSignalPlayerId = playerId;
                        if (playerId != null) {
                            try {
                                RestClientV2.getClient(getBaseContext()).api
                                        .updatePassenger(passengerV2)
                                        .enqueue(new Callback<ResponseBody>() {
                                            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            }

                                            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            }
                                        });
                            } catch (CredentialException e) {
                                e.printStackTrace();
                            }
                        }

                        HOAnalyticManager.getInstance().logEvent(getBaseContext(),
                                new HOAnalyticManager.
                                        ALogLoginEvent("sms", true));

                        // Sets the same "shouldAskPayment" flag that onCreate also sets to true.
                        HOPStorage.getInstance(getBaseContext()).setShow(
                                "shouldAskPayment", true);

                        // finish and startActivity both take effect after this callback returns,
                        // so this login screen is closed and Splash is opened.
                        Intent intent = new Intent(getBaseContext(), Splash.class);
                        finish();
                        startActivity(intent);
                    } catch (DataCheckException e) {
                        // A DataCheckException is always recorded; the dialog with its message is
                        // shown only when the app is in verbose mode.
                        if ((AppLaunchBase.getInstance(getBaseContext())).isVerbose()) {
                            new HODialogV2.Builder(SMSLogin.this, R.style.HoDialogV2)
                                    .setTitle("tokenRequest fail")
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), HO_DIALOG_SIGN_UP_FAIL);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } catch (Exception e) {
                        // Any other exception, for example from storage or the cache, is logged
                        // only; the user sees no dialog and stays on stage two.
                        e.printStackTrace();
                        HOCrashManager.getInstance().logException(e);
                    }
                } else {
                    // A rejected code logs a failed login, clears the digits and reopens the
                    // keyboard for a new attempt before the error is shown.
                    HOAnalyticManager.getInstance().logEvent(getBaseContext(),
                            new HOAnalyticManager.
                                    ALogLoginEvent("sms",
                                    false));
                    vHolder.clearVerificationCode();
                    GlobalActions.handleOtherResponseErrors(
                            SMSLogin.this, response.errorBody(), HO_DIALOG_SIGN_UP_FAIL);
                }
            }

            @Override
            public void onFailure(Call<TokenResponseBodyV2> call, Throwable t) {
                Log.v(TAG, "tokenRequest onFailure");
                // The failed-login event and the crash record are written before the cancellation
                // check, so cancelled calls are counted here too.
                HOAnalyticManager.getInstance()
                        .logEvent(getBaseContext(), new HOAnalyticManager.
                                ALogLoginEvent("sms", false));
                FirebaseCrashlytics.getInstance().recordException(t);
                if (vHolder != null) {
                    vHolder.progress.setVisibility(View.GONE);
                }
                if (call.isCanceled()) {
                    return;
                }
                // error
                new HODialogV2.Builder(SMSLogin.this, R.style.HoDialogV2)
                        .setTitle(R.string.sign_up_fail)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(SMSLogin.this.getSupportFragmentManager(),
                                HO_DIALOG_SIGN_UP_FAIL);
            }
        });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        registerCall = null;
        tokenCall = null;
        // Cancelling the countdown stops onTick and onFinish from touching views of a destroyed
        // activity; the holder is then dropped.
        vHolder.release();
        vHolder = null;
    }

    @Override public void onBackPressed() {
        // In stage two, back returns to stage one instead of leaving the activity; the running
        // countdown keeps going and is replaced on the next switch to stage two.
        if (vHolder.isRequestMode()) {
            super.onBackPressed();
        } else {
            vHolder.setRequestMode(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set on every creation, before any login has happened.
        HOPStorage.getInstance(getBaseContext()).setShow(
                "shouldAskPayment", true);

        link1 = getString(R.string.terms_mandatory_link1);
        link2 = getString(R.string.terms_mandatory_link2);

        // A fresh start opens on stage one; a restored one brings back the saved stage, number and
        // prefix.
        if (savedInstanceState != null) {
            loaded = savedInstanceState.getBoolean(EXTRA_BOOLEAN_LOADED);
            requestMode = savedInstanceState.getBoolean(EXTRA_REQUEST_MODE);
            phone = savedInstanceState.getString(EXTRA_PHONE_NO_PREFIX);
            phonePreFix = savedInstanceState.getString(EXTRA_PHONE_PREFIX);
        } else {
            requestMode = true;
        }
        setContentView(R.layout.activity_smslogin);

        // VHolder looks up views by id, so it must be built after setContentView.
        VHolder v = vHolder = new VHolder(this);

        // Restored values are written into the fields before setRequestMode, so a restored stage
        // two builds its full-number text from them.
        if (phone != null && phonePreFix != null) {
            v.phone.setText(phone);
            v.phonePreFix.setText(phonePreFix);
        }

        v.setRequestMode(requestMode);

        v.nextButton.setOnClickListener(this);
        v.phone.setOnEditorActionListener(this);
        v.resendSMS.setOnClickListener(this);
        v.countryName.setOnClickListener(this);
        v.digitCodeWidget.setDigitCodeListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The watcher is added after the restored prefix is set, so restoring does not trigger a
        // country query.
        v.phonePreFix.addTextChangedListener(new CountryCodeTextWatcher());
        v.mandatoryTerm1.setOnClickListener(this);
        v.mandatoryTerm2.setOnClickListener(this);

        // Starts loader 0, whose onCreateLoader queries with the prefix field's current text.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Next and resend both open the same confirmation dialog; resend is visible only after
            // the countdown has finished.
            case R.id.loginAskSendSms:
                showSendSmsConfirmDialog(false);
                break;

            case R.id.sms_resend:
                showSendSmsConfirmDialog(false);
                break;

            case R.id.countryName:
                startActivityForResult(new Intent(this,
                        CountrySearch.class), REQUEST_CODE_COUNTRY_SEARCH);
                break;

            // The click arrives after the box has already toggled. A box the user just checked is
            // unchecked and disabled again, and it becomes checked only when the linked page
            // returns RESULT_OK. Unchecking a box needs no page.
            case R.id.termsMandatoryCheckBox1:
                if (vHolder.mandatoryTerm1.isChecked()) {
                    vHolder.mandatoryTerm1.setChecked(false);
                    vHolder.mandatoryTerm1.setEnabled(false);
                    if (link1.length() > 0) {
                        openLink(link1, REQUEST_CODE_LINK_PRIVACY_POLICY);
                    }
                }
                break;
            // Tapping the link text opens the same page; onActivityResult then re-enables the box
            // and sets it from the result.
            case R.id.termsMandatoryLink1:
                if (link1.length() > 0) {
                    openLink(link1, REQUEST_CODE_LINK_PRIVACY_POLICY);
                }
                break;

            case R.id.termsMandatoryCheckBox2:
                if (vHolder.mandatoryTerm2.isChecked()) {
                    vHolder.mandatoryTerm2.setChecked(false);
                    vHolder.mandatoryTerm2.setEnabled(false);
                    if (link2.length() > 0) {
                        openLink(link2, REQUEST_CODE_LINK_TERMS_OF_SERVICE);
                    }
                }
                break;
            case R.id.termsMandatoryLink2:
                if (link2.length() > 0) {
                    openLink(link2, REQUEST_CODE_LINK_TERMS_OF_SERVICE);
                }
                break;
        }
    }

    /**
     * Long-pressing the next button shows the confirmation with the fixed prefix "617" in place of
     * the typed one.
     */
    @Override public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.loginAskSendSms:
                showSendSmsConfirmDialog(true);
                return true;
        }
        return false;
    }

    /**
     * The page is opened for a result so onActivityResult can update the matching terms box.
     */
    private void openLink(String link, int requestCode) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("request_code", requestCode);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Keeps the country label in step with the prefix field by querying SMSProvider with the
     * field's whole text after every edit.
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

            // Appending "+" to an empty field runs this callback again with "+", which then goes
            // down the query branch.
            if (s.length() == 0) {
                s.append("+");
            } else {
                // perform a local cursor query
                String query = s.toString();
                Uri uri = Uri.withAppendedPath(SMSProvider
                        .COUNTRY_CODE_CONTENT_URI, query);
                Cursor cursor = getContentResolver().query(uri,
                        null,
                        null,
                        null,
                        null);
                // Only the first matching row is used; when there is no match or no cursor, the
                // illegal-code message is shown. The cursor is closed on both branches.
                if (cursor != null && cursor.moveToFirst()) {
                    String countryName =
                            cursor.getString(cursor.getColumnIndex("suggest_text_1"));
                    cursor.close();
                    vHolder.countryName.setText(countryName);
                    Log.v(TAG, "afterTextChanged" + countryName);
                } else {
                    vHolder.countryName.setText(R.string.login_illegal_country_code);
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Reads the fields into phone and phonePreFix, e.g. "+44" and "07700900123" become "44" and
     * "7700900123". These fields are overwritten even when the dialog is not shown. The dialog
     * appears only when both parts are non-empty and every mandatory box is checked; otherwise
     * nothing happens. The dialog's buttons come back through onHODialogButtonClicked.
     */
    private void showSendSmsConfirmDialog(boolean sendToTheSecondsim) {
        if (sendToTheSecondsim) {
            phonePreFix = "617";
        } else {
            phonePreFix = vHolder.phonePreFix.getText().toString().replace("+", "");
        }
        phone = removeLeadingZero(vHolder.phone.getText().toString());
        if (phone.length() >= 1 && phonePreFix.length() >= 1 && vHolder.isTermsChecked()) {
            String messageFormat = getString(R.string.login_send_sms_alert_message_format,
                    "+" + phonePreFix, phone);
            new HODialogV2.Builder(SMSLogin.this, R.style.HoDialogV2)
                    .setTitle(R.string.login_send_sms_alert_title)
                    .setMessage(messageFormat)
                    .setPositiveButton(R.string.login_send_sms_alert_positive)
                    .setNegativeButton(R.string.login_send_sms_alert_negative)
                    .show(SMSLogin.this.getSupportFragmentManager(),
                            HO_DIALOG_VERIFY_SMS_TAG);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_COUNTRY_SEARCH:
                // Setting the code fires CountryCodeTextWatcher, which queries again and replaces
                // the name set just before with the provider's match for that code.
                if (resultCode == RESULT_OK) {
                    vHolder.countryName.setText((data.getStringExtra("countryName")));
                    vHolder.phonePreFix.setText(data.getStringExtra("countryCode"));
                }
                break;

            case REQUEST_CODE_LINK_PRIVACY_POLICY:
                // Each terms box is re-enabled on return. RESULT_OK checks it and RESULT_CANCELED
                // unchecks it; any other result leaves it unchecked, as the click left it.
                vHolder.mandatoryTerm1.setEnabled(true);
                if (resultCode == RESULT_OK) {
                    vHolder.mandatoryTerm1.setChecked(true);
                } else if (resultCode == RESULT_CANCELED) {
                    vHolder.mandatoryTerm1.setChecked(false);
                }
                break;

            case REQUEST_CODE_LINK_TERMS_OF_SERVICE:
                vHolder.mandatoryTerm2.setEnabled(true);
                if (resultCode == RESULT_OK) {
                    vHolder.mandatoryTerm2.setChecked(true);
                } else if (resultCode == RESULT_CANCELED) {
                    vHolder.mandatoryTerm2.setChecked(false);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the country lookup from the prefix field's text at the time the loader is created,
     * i.e. the layout default or the restored prefix.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[]{
                "suggest_text_1",
                "suggest_text_2"
        };

        String prefix = vHolder.phonePreFix.getText().toString();

        Uri uri = SMSProvider.COUNTRY_CODE_CONTENT_URI.buildUpon()
                .appendPath(prefix)
                .build();
        return new CursorLoader(this,
                uri,
                columns,
                null,
                null,
                null);
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Fills in the country only on the first delivered row while loaded is false. Later
        // deliveries, including after recreation with loaded restored as true, leave the user's
        // choice alone.
        if (cursor != null && !loaded && cursor.moveToFirst()) {
            String countryName =
                    cursor.getString(cursor.getColumnIndex("suggest_text_1"));
            String prefix =
                    cursor.getString(cursor.getColumnIndex("suggest_text_2"));
            vHolder.countryName.setText(countryName);
            // Setting the prefix also fires CountryCodeTextWatcher, which queries the name again
            // from the new text.
            vHolder.phonePreFix.setText(prefix);
            loaded = true;
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Each code completed in the widget goes straight to a token request, which cancels any
     * earlier one.
     */
    @Override public void onCodeEntered(String code) {
        sendVerificationCode(code);
    }

    @Override public void onCodeEdit() {

    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialogFragment) {
        // Returning null gives the dialogs no list adapter.
        return null;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override public void afterTextChanged(Editable s) {

    }

    /**
     * Owns the login views, the current stage and the resend countdown, and keeps the next button
     * enabled only while every mandatory terms box is checked.
     */
    static class VHolder implements CompoundButton.OnCheckedChangeListener {
        final View nextButton;
        final View stage1Container;
        final View stage2Container;
        final EditText phone;
        final TextView phonePreFix;
        final TextView fullPhone;
        final TextView terms;
        final View resendSMS;
        final TextView smsWillArrive;
        final DigitCodeWidget digitCodeWidget;
        final TextView countryName;
        private CountDownTimer countDownTimer;
        /**
         * Starts false, but onCreate always calls setRequestMode right after construction.
         */
        private boolean requestMode = false;
        View progress;
        /**
         * Holds only the terms boxes the layout actually has; with none, isTermsChecked is true
         * and the next button is enabled.
         */
        ArrayList<CheckBox> mandatoryTerms;
        CheckBox mandatoryTerm1;
        CheckBox mandatoryTerm2;

        public VHolder(Activity a) {
            nextButton = a.findViewById(R.id.loginAskSendSms);
            phone = (EditText) a.findViewById(R.id.login_phone_number);
            phonePreFix = (TextView) a.findViewById(R.id.phonePreFix);
            stage1Container = a.findViewById(R.id.login_stage_1_container);
            stage2Container = a.findViewById(R.id.login_stage_2_container);
            fullPhone = (TextView) a.findViewById(R.id.fullPhoneNumber);
            resendSMS = a.findViewById(R.id.sms_resend);
            smsWillArrive = (TextView) a.findViewById(R.id.sms_will_arrive);
            digitCodeWidget = (DigitCodeWidget) a.findViewById(R.id.digitCodeWidget);
            countryName = (TextView) a.findViewById(R.id.countryName);
            terms = (TextView) a.findViewById(R.id.loginTerms);
            progress = a.findViewById(R.id.progress);

            // optional
            mandatoryTerms = new ArrayList<>();
            mandatoryTerm1 = (CheckBox) a.findViewById(R.id.termsMandatoryCheckBox1);
            if (mandatoryTerm1 != null) {
                mandatoryTerms.add(mandatoryTerm1);
            }
            mandatoryTerm2 = (CheckBox) a.findViewById(R.id.termsMandatoryCheckBox2);
            if (mandatoryTerm2 != null) {
                mandatoryTerms.add(mandatoryTerm2);
            }
            nextButton.setEnabled(isTermsChecked());

            // The checkboxes report through this holder so the next button stays in step; the link
            // texts are routed to the activity's onClick.
            if (a instanceof View.OnClickListener) {
                View.OnClickListener listener = (View.OnClickListener) a;
                for (CheckBox checkBox : mandatoryTerms) {
                    checkBox.setOnCheckedChangeListener(this);
                }

                View termsMandatoryLink1 = a.findViewById(R.id.termsMandatoryLink1);
                if (termsMandatoryLink1 != null) {
                    termsMandatoryLink1.setOnClickListener(listener);
                }

                View termsMandatoryLink2 = a.findViewById(R.id.termsMandatoryLink2);
                if (termsMandatoryLink2 != null) {
                    termsMandatoryLink2.setOnClickListener(listener);
                }
            }
        }

        void release() {
            CountDownTimer countDown = countDownTimer;
            if (countDown != null) {
                countDown.cancel();
            }
        }

        boolean isRequestMode() {
            return requestMode;
        }

        /**
         * An unchecked box returns false at once; an empty list returns true.
         */
        boolean isTermsChecked() {
            for (CheckBox checkBox : mandatoryTerms) {
                if (!checkBox.isChecked()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Stage one shows the phone entry and next button. Stage two hides them, shows the code
         * entry and "+44 7700900123"-style text taken from the two fields, and restarts the
         * countdown. Calling it with true leaves a running countdown alone.
         */
        void setRequestMode(boolean requestMode) {
            this.requestMode = requestMode;
            if (requestMode) {
                nextButton.setVisibility(View.VISIBLE);
                stage1Container.setVisibility(View.VISIBLE);
                stage2Container.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.GONE);
                stage1Container.setVisibility(View.GONE);
                stage2Container.setVisibility(View.VISIBLE);
                smsWillArrive.setVisibility(View.VISIBLE);
                resendSMS.setVisibility(View.GONE);
                fullPhone.setText(String.format(Locale.ENGLISH, "%s %s",
                        phonePreFix.getText(),
                        phone.getText()));

                // create count down
                CountDownTimer countDown = countDownTimer;
                // Any earlier timer is cancelled so a resend does not leave two countdowns
                // updating the same views.
                if (countDown != null) {
                    countDown.cancel();
                }
                // 45 seconds with one-second ticks. Each tick shows whole seconds left by integer
                // division, e.g. 44999 ms shows 44. When the countdown finishes, the hint is
                // hidden and resend is shown.
                countDownTimer = new CountDownTimer(45000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // showing seconds remaining
                        Context context = smsWillArrive.getContext();
                        smsWillArrive.setText(context.getString(
                                R.string.login_sms_will_arrive_format,
                                millisUntilFinished / 1000));
                    }

                    public void onFinish() {
                        smsWillArrive.setVisibility(View.GONE);
                        resendSMS.setVisibility(View.VISIBLE);
                    }
                }.start();

                // Focus is requested both before and after asking for the soft keyboard on the
                // first digit field.
                digitCodeWidget.requestFirstDigitFocus();
                InputMethodManager imm = (InputMethodManager) digitCodeWidget.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(digitCodeWidget.getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
                digitCodeWidget.requestFirstDigitFocus();
            }
        }

        /**
         * Used after a rejected code so the user can type a new one without tapping the widget.
         */
        void clearVerificationCode() {
            digitCodeWidget.clearCode();
            InputMethodManager imm = (InputMethodManager) digitCodeWidget.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(digitCodeWidget.getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
            digitCodeWidget.requestFirstDigitFocus();
        }

        /**
         * Does the same refresh as onCheckedChanged, for callers outside the checkbox listener.
         */
        public void termCheckedClicked() {
            nextButton.setEnabled(isTermsChecked());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            nextButton.setEnabled(isTermsChecked());
        }
    }
}
