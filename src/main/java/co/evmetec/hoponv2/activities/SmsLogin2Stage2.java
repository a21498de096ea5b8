/*
 * Runs the second step of SMS login: a digit-code widget collects the code, and a complete code
 * posts a token request for the phone number passed in the intent. On success the token, phone
 * number and passenger are stored in secure storage, the REST client, the push manager and the
 * cache. The passenger is then inserted in the app repository, and the screen moves on to Splash
 * or, when onboarding is supported, to a payment-methods check. That check routes to one of three
 * onboarding screens or, on 401, back to the caller with a deauthentication result. A 45-second
 * countdown keeps the resend link hidden, and onDestroy nulls the view holder, which the failure
 * callbacks check before touching views.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.common.HOPushManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.DigitCodeWidget;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.HOPStorage;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.TokenV2;
import co.evmetec.network2.v2.requests.TokenRequest;
import co.evmetec.network2.v2.responses.PaymentMethodsResponseBody;
import co.evmetec.network2.v2.responses.TokenResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.HttpURLConnection;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsLogin2Stage2 extends AppCompatActivity implements DigitCodeWidget.DigitCodeListener, View.OnClickListener {

    private static final String TAG = "SMSLogin";
    // Extra, request id, XML attributes constants.
    private static final String EXTRA_REQUEST_MODE = "extraRequestMode";
    private static final String EXTRA_BOOLEAN_LOADED = "extraLoaded";

    //Dialog constants
    private static final String HO_DIALOG_SIGN_UP_FAIL = "hoDialogSingUpFail";
    private static final String DIALOG_ERROR = "dialogError";
    /**
     * Intent extra keys the caller uses to pass the dialing prefix and the number without it;
     * onCreate reads both.
     */
    public static final String EXTRA_PHONE_PREFIX = "extraPhonePrefix";
    public static final String EXTRA_PHONE_NO_PREFIX = "extraPhoneNoPrefix";

    private static final int REQUEST_CODE_COUNTRY_SEARCH = 421;


    private VHolder vHolder;

    // other variables.
    private String phonePreFix;
    private String phone;

    //call
    private Call<TokenResponseBodyV2> tokenCall;
    /**
     * Both calls are kept so a newer request can cancel the older one and lifecycle callbacks can
     * cancel whichever is pending.
     */
    private Call<PaymentMethodsResponseBody> paymentMethodsCall;

    /**
     * Set from the token response; hasApprovedAdultProfile reads its profiles, so the profile
     * routing depends on a successful token response having run first.
     */
    private PassengerV2 mPassenger;

    private CountDownTimer countDownTimer;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pending requests are cancelled before state is saved; their onFailure sees isCanceled
        // and shows no dialog.
        cancelForegroundRequests();
        super.onSaveInstanceState(outState);
    }

    private void cancelForegroundRequests() {
        if (tokenCall != null) {
            tokenCall.cancel();
        }
        if (paymentMethodsCall != null) {
            paymentMethodsCall.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground cancels any token or payment-methods request; the cancelled calls
        // end in onFailure, which returns early, so the user must enter the code again.
        cancelForegroundRequests();
    }

    private void sendVerificationCode(String code) {
        // The stored identifier is the prefix joined directly to the number, e.g. prefix "44" and
        // number "7000" give "447000"; the request itself gets the two parts separately.
        final String phoneNo = phonePreFix + phone;
        TokenRequest request = new TokenRequest(phonePreFix, phone, code);

        if (tokenCall != null) {
            tokenCall.cancel();
        }
        // The second argument selects the "sms" token path; any earlier token call was cancelled
        // just above, so only the latest code is checked.
        tokenCall = RestClientIV2.getClient(getBaseContext()).iApi.token(request, "sms");

        vHolder.loadingIndicator.smoothToShow();
        tokenCall.enqueue(new Callback<TokenResponseBodyV2>() {
            @Override
            public void onResponse(Call<TokenResponseBodyV2> call, Response<TokenResponseBodyV2> response) {
                vHolder.loadingIndicator.smoothToHide();
                if (response.isSuccessful()) {
                    TokenV2 token = response.body().getData();
                    // A successful response with no data leaves the screen as is, with the
                    // indicator already hidden.
                    if (token == null) return;
                    try {
                        // checkData throws DataCheckException for an unusable token, which skips
                        // all the storage below.
                        token.checkData();
                        Log.v(TAG, "token received");

                        final SecureStorageV2 secureStorage = SecureStorageV2.getInstance(getBaseContext());
                        // The new token is saved and installed in the REST client, so the
                        // payment-methods request later in this flow is sent with it.
                        secureStorage.setToken(token.token);
                        secureStorage.setUserIdentifier(phoneNo);
                        RestClientV2.getClient(getBaseContext()).updateToken(token.token);
                        // The cache is cleared before the new passenger is written, so entries
                        // cached under an earlier login are dropped.
                        HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).clearCache();
                        HOPushManager.getInstance().setPhoneNumber(phoneNo);

                        HOAnalyticManager.getInstance().logEvent(getBaseContext(),new  HOAnalyticManager.ALogLoginEvent("sms",true));

                        HOPStorage.getInstance(getBaseContext()).setShow("shouldAskPayment", true);

                        mPassenger = token.passenger;

                        final Calendar calendar = Calendar.getInstance();
                        // Expiry is the current time plus seven calendar days.
                        calendar.add(Calendar.DATE, 7);//cache for next 7 days
                        HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache(
                                "keyPassenger",
                                calendar.getTime(),
                                mPassenger);


                        ((EvmeTecApp) getApplication()).getRepository().insertPassenger(
                                mPassenger,
                                result -> {
                                    // Routing happens in the repository insert callback, after the
                                    // passenger is stored: when the launch data lists the
                                    // onboarding feature, payment methods are checked next,
                                    // otherwise the app restarts from Splash.
                                    if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.onboarding")) {
                                        nextPayment();
                                    } else {
                                        final Intent senIntent = new Intent(getBaseContext(), Splash.class);
                                        finish();
                                        startActivity(senIntent);
                                    }
                                });


                    } catch (DataCheckException e) {
                        // In verbose mode the check failure is also shown in a dialog; both
                        // branches report it to Crashlytics, and the user stays on this screen.
                        if (AppLaunchBase.getInstance(getBaseContext()).isVerbose()) {
                            new HODialogV2.Builder(SmsLogin2Stage2.this, R.style.HoDialogV2)
                                    .setTitle("tokenRequest fail")
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), HO_DIALOG_SIGN_UP_FAIL);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } catch (Exception e) {
                        // Any other exception is only logged; the screen stays as is with no
                        // message.
                        e.printStackTrace();
                        HOCrashManager.getInstance().logException(e);
                    }


                } else {
                    HOAnalyticManager.getInstance().logEvent(getBaseContext(), new HOAnalyticManager.ALogLoginEvent("sms", false));
                    // A rejected code clears the widget and focuses its first digit so a new code
                    // can be typed at once, then the server's error is shown.
                    vHolder.clearVerificationCode();
                    GlobalActions.handleOtherResponseErrors(SmsLogin2Stage2.this, response.errorBody(), HO_DIALOG_SIGN_UP_FAIL);
                }
            }

            @Override
            public void onFailure(Call<TokenResponseBodyV2> call, Throwable t) {
                Log.v(TAG, "tokenRequest onFailure");
                HOAnalyticManager.getInstance().logEvent(getBaseContext(), new HOAnalyticManager.ALogLoginEvent("sms", false));
                // The throwable is reported before the cancellation check, so cancelled calls are
                // recorded too.
                FirebaseCrashlytics.getInstance().recordException(t);

                // vHolder is null after onDestroy, so the indicator is only touched while the
                // views exist.
                if (vHolder != null) {
                    vHolder.loadingIndicator.smoothToHide();
                }
                // Cancellation from onPause, onSaveInstanceState or a newer code is not a network
                // error and shows no dialog.
                if (call.isCanceled()) {
                    return;
                }

                new HODialogV2.Builder(SmsLogin2Stage2.this, R.style.HoDialogV2)
                        .setTitle(R.string.sign_up_fail)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), HO_DIALOG_SIGN_UP_FAIL);
            }
        });

    }

    private void nextPayment() {
        try {
            if (paymentMethodsCall != null) {
                paymentMethodsCall.cancel();
            }
            // Any earlier payment-methods call is cancelled first; this one goes out with the
            // token installed in the REST client during sendVerificationCode.
            paymentMethodsCall = RestClientV2.getClient(getBaseContext()).api.paymentMethods();
            paymentMethodsCall.enqueue(new Callback<PaymentMethodsResponseBody>() {
                @Override
                public void onResponse(Call<PaymentMethodsResponseBody> call, Response<PaymentMethodsResponseBody> response) {
                    vHolder.loadingIndicator.smoothToHide();
                    if (response.isSuccessful()) {
                        // Any saved payment method moves on to the profile check; an empty list
                        // opens the pre-payment onboarding screen.
                        if (response.body().getData().size() > 0) {
                            nextProfile();
                        } else {
                            final Intent intent = new Intent(getBaseContext(), OnBoardingPrePayment.class);
                            // NEW_TASK with CLEAR_TASK starts the target as the root of a fresh
                            // task, so back cannot return to the login screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            finish();
                            startActivity(intent);
                        }


                    } else {
                        // A 401 ends this screen with the deauthentication result for the caller
                        // to handle; other errors stay here with a dialog.
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            SmsLogin2Stage2.this.setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                            finish();

                        } else {
                            GlobalActions.handleOtherResponseErrors(SmsLogin2Stage2.this, response.errorBody(), DIALOG_ERROR);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PaymentMethodsResponseBody> call, Throwable t) {
                    if (vHolder != null) {
                        vHolder.loadingIndicator.smoothToHide();
                    }
                    if (call.isCanceled()) {
                        return;
                    }
                    new HODialogV2.Builder(SmsLogin2Stage2.this, R.style.HoDialogV2)
                            .setTitle(R.string.payment_methods_dialog_title_failed_loading)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR);

                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building or enqueuing the call are logged and otherwise
            // ignored.
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    private void nextProfile() {
        // An approved matching profile skips profile onboarding and opens permissions; otherwise
        // the pre-profile screen opens; both clear the task.
        if (hasApprovedAdultProfile()) {
            final Intent intent = new Intent(getBaseContext(), OnBoardingPermissions.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        } else {
            final Intent intent = new Intent(getBaseContext(), OnBoardingPreProfile.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        }
    }

    /**
     * @return <code>true</code> if the passenger has an approved ProfileV2 with id 22,
     * <code>false</code> otherwise.
     */
    boolean hasApprovedAdultProfile() {
        // Returns false when profiles is empty; the first approved match ends the loop.
        for (PassengerProfileV2 profileV2 : mPassenger.profiles) {
            if (22 == profileV2.profileId && profileV2.status.isApproved()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The token call is not cancelled here; in the normal lifecycle onPause has already done
        // that, and this only drops the reference.
        tokenCall = null;
        // release cancels the holder's own timer field, which is separate from the activity's
        // countDownTimer cancelled below.
        vHolder.release();
        this.vHolder = null;
        // The countdown must stop because onTick and onFinish read vHolder, which is null from the
        // line above.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The payment prompt flag is set on every creation as well as after a successful login.
        HOPStorage.getInstance(getBaseContext()).setShow("shouldAskPayment", true);
        // Get phone number information from the sign in Activity intent.
        phonePreFix = getIntent().getStringExtra(EXTRA_PHONE_PREFIX);
        phone = getIntent().getStringExtra(EXTRA_PHONE_NO_PREFIX);

        setContentView(R.layout.activity_sms_login2_stage2);
        // Building the holder registers this activity as the code widget's listener, which is how
        // onCodeEntered gets called.
        vHolder = new VHolder(this);

        vHolder.resendSMS.setOnClickListener(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here because a toolbar was just installed as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Runs 45 seconds with one-second ticks; the label shows whole seconds left by integer
        // division, e.g. 44600 ms shows 44.
        countDownTimer = new CountDownTimer(45 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Context context = vHolder.smsWillArrive.getContext();
                vHolder.smsWillArrive.setText(
                        context.getString(R.string.login_sms_will_arrive_format,
                                millisUntilFinished / 1000));

            }

            @Override
            public void onFinish() {
                // When time runs out the countdown text is hidden and the resend link appears in
                // its place.
                vHolder.smsWillArrive.setVisibility(View.GONE);
                vHolder.resendSMS.setVisibility(View.VISIBLE);

            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.countryName:
                startActivityForResult(new Intent(this, CountrySearch.class), REQUEST_CODE_COUNTRY_SEARCH);
                break;
            case R.id.sms_resend:
                // Resend only closes this screen; no new SMS is requested here.
                finish();
                break;
        }

    }

    @Override
    public void onCodeEntered(String code) {
        // The widget calls this with the complete code; each call replaces any pending token
        // request.
        sendVerificationCode(code);
    }

    /**
     * Partial edits need no handling; only a complete code triggers a request.
     */
    @Override
    public void onCodeEdit() {

    }

    /**
     * Holds the views used across the activity; it must be built after setContentView, and its
     * constructor also wires the code listener.
     */
    static class VHolder {

        private CountDownTimer countDownTimer;
        final View resendSMS;

        final TextView smsWillArrive;

        final DigitCodeWidget digitCodeWidget;

        final AVLoadingIndicatorView loadingIndicator;

        public VHolder(Activity activity) {
            this.resendSMS = activity.findViewById(R.id.sms_resend);
            this.smsWillArrive = (TextView) activity.findViewById(R.id.sms_will_arrive);
            this.digitCodeWidget = (DigitCodeWidget) activity.findViewById(R.id.digitCodeWidget);
            // The listener is set only when the activity implements DigitCodeListener, as
            // SmsLogin2Stage2 does.
            if (activity instanceof DigitCodeWidget.DigitCodeListener) {
                this.digitCodeWidget.setDigitCodeListener((DigitCodeWidget.DigitCodeListener) activity);
            }
            this.loadingIndicator = (AVLoadingIndicatorView) activity.findViewById(R.id.codeValidationLoadingIndicator);
            // The indicator starts hidden and is shown only while a token request runs.
            this.loadingIndicator.hide();
        }

        void clearVerificationCode() {
            digitCodeWidget.clearCode();
            digitCodeWidget.requestFirstDigitFocus();
        }

        void release() {
            if (countDownTimer != null)
                countDownTimer.cancel();
        }


    }

}
