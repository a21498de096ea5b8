/*
 * Runs an e-mail and password login screen. onCreate fills the fields from the intent extras, and
 * the sign-in button, the keyboard's done action or a fresh start with both extras all lead to
 * attemptLogin. attemptLogin validates the fields and keeps one token request at a time in
 * tokenCall. Its callback hides the progress view and either hands the body's data to
 * onTokenReceived or shows a failure dialog. onTokenReceived stores the token, the user identifier
 * and the cached passenger, sends the push player id through sendPlayerId and restarts the app at
 * Splash. onDestroy cancels the pending call and nulls loginForm, which both callbacks check
 * before touching any view.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.common.HOPushManager;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.HOPStorage;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.TokenV2;
import co.evmetec.network2.v2.requests.TokenRequest;
import co.evmetec.network2.v2.responses.TokenResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * E-mail and password login, the login screen when SMS login is not supported. SSOSignUp opens it
 * with the "email" and "password" it registered, and then the login runs at once. On success the
 * token is stored as SMSLogin stores it and the app restarts at Splash.
 */
public class SSOLogin extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = "SSOLogin";

    /**
     * Intent extra keys read in onCreate; a caller that passes both as non-empty strings starts
     * the login at once.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";

    /**
     * Request code for SSOSignUp, matched in onActivityResult; any other request code or result
     * code is ignored there.
     */
    private static final int REQUEST_CODE_SIGN_UP = 422;

    /**
     * Fragment tag shared by all three failure dialogs: a server error, a communication error and
     * token data that fails its check.
     */
    private static final String DIALOG_LOGIN_FAIL = "dialogLoginFail";

    private EditText emailView;
    private EditText passwordView;
    private View loginForm;
    private View progress;
    /**
     * The token request in flight, or the last one sent, kept so that a new attempt and onDestroy
     * can cancel it.
     */
    private Call<TokenResponseBodyV2> tokenCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.screens_sso_login_title);

        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        loginForm = findViewById(R.id.login_form);
        progress = findViewById(R.id.login_progress);
        // Only the password field starts a login from the keyboard; the e-mail field gets no
        // editor listener here.
        passwordView.setOnEditorActionListener(this);
        findViewById(R.id.email_sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_up_button).setOnClickListener(this);

        // A missing extra leaves that field as it is.
        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        String password = getIntent().getStringExtra(EXTRA_PASSWORD);
        if (email != null) {
            emailView.setText(email);
        }
        if (password != null) {
            passwordView.setText(password);
        }
        // Credentials handed over by a completed sign-up log in without another tap. A recreated
        // screen does not send them again.
        if (savedInstanceState == null && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            attemptLogin();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.email_sign_in_button) {
            attemptLogin();
        } else if (id == R.id.sign_up_button) {
            // Started for a result so that the sign-up screen's log-in button can come back here
            // through onActivityResult.
            startActivityForResult(new Intent(this, SSOSignUp.class), REQUEST_CODE_SIGN_UP);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL covers the Enter key of a hardware keyboard. Returning true consumes the action
        // so that nothing else handles it.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            attemptLogin();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-up screen's log-in button answers RESULT_LOG_IN: the user already has an
        // account, so the login form is shown again, ready for the e-mail.
        if (requestCode == REQUEST_CODE_SIGN_UP && resultCode == SSOSignUp.RESULT_LOG_IN) {
            showProgress(false);
            emailView.requestFocus();
        }
    }

    /**
     * Checks the fields, marking the first wrong one, then exchanges them for a token with
     * token(request, "sso").
     */
    private void attemptLogin() {
        // Earlier error marks are cleared first, so only the field that fails in this run ends up
        // marked.
        emailView.setError(null);
        passwordView.setError(null);
        final String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();

        // The checks run in this order: e-mail empty, e-mail format, password empty. The first one
        // to fail marks its field, moves focus there and sends nothing.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.screens_error_field_required));
            emailView.requestFocus();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailView.setError(getString(R.string.edit_text_invalid_email));
            emailView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.screens_error_field_required));
            passwordView.requestFocus();
            return;
        }

        // A repeated tap cancels the previous request; that request's onFailure then sees
        // isCanceled and shows no dialog.
        if (tokenCall != null) {
            tokenCall.cancel();
        }
        // "sso" is the same login type string that the analytics events below log.
        tokenCall = RestClientIV2.getClient(getBaseContext()).iApi
                .token(new TokenRequest(email, password), "sso");
        showProgress(true);
        tokenCall.enqueue(new Callback<TokenResponseBodyV2>() {
            @Override
            public void onResponse(Call<TokenResponseBodyV2> call, Response<TokenResponseBodyV2> response) {
                // loginForm is null only after onDestroy, so an answer that arrives late leaves
                // the destroyed screen's views alone.
                if (loginForm == null) return;
                showProgress(false);
                // Only a 2xx response with a body goes on. Anything else is logged as a failed
                // login and its error body goes to the shared error handling.
                if (response.isSuccessful() && response.body() != null) {
                    onTokenReceived(response.body().getData(), email);
                } else {
                    HOAnalyticManager.getInstance().logEvent(getBaseContext(),
                            new HOAnalyticManager.ALogLoginEvent("sso", false));
                    GlobalActions.handleOtherResponseErrors(SSOLogin.this, response.errorBody(), DIALOG_LOGIN_FAIL);
                }
            }

            @Override
            public void onFailure(Call<TokenResponseBodyV2> call, Throwable t) {
                // Logged before the loginForm check, so failures that arrive after the screen is
                // gone still reach the log.
                Log.v(TAG, "tokenRequest onFailure", t);
                if (loginForm == null) return;
                showProgress(false);
                // A call cancelled by a newer attempt or by onDestroy ends here, with no dialog
                // and no failure event.
                if (call.isCanceled()) return;
                HOAnalyticManager.getInstance().logEvent(getBaseContext(),
                        new HOAnalyticManager.ALogLoginEvent("sso", false));
                FirebaseCrashlytics.getInstance().recordException(t);
                new HODialogV2.Builder(SSOLogin.this, R.style.HoDialogV2)
                        .setTitle(R.string.screens_sso_login_failed)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_LOGIN_FAIL);
            }
        });
    }

    /**
     * Stores the token and passenger the way SMSLogin does, with the e-mail as the user
     * identifier, then restarts at Splash, which opens the ride screen.
     */
    private void onTokenReceived(TokenV2 tr, String email) {
        // A successful response whose data is null ends here, with no dialog; the form stays as
        // onResponse left it.
        if (tr == null) {
            return;
        }
        try {
            // checkData runs before anything is stored, so data it rejects with DataCheckException
            // leaves the stored credentials as they were. Its message becomes the dialog text
            // below.
            tr.checkData();
            SecureStorageV2 credentialStorage = SecureStorageV2.getInstance(getBaseContext());
            credentialStorage.setToken(tr.token);
            credentialStorage.setUserIdentifier(email);
            // The REST client gets the new token before sendPlayerId uses that same client for the
            // passenger update.
            RestClientV2.getClient(getBaseContext()).updateToken(tr.token);
            HOCacheManager cache = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());
            // Clearing first means nothing cached before this login survives. The passenger entry
            // then expires seven days from now: a login at noon on the 1st expires it at noon on
            // the 8th.
            cache.clearCache();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            cache.syncPutInCache("keyPassenger", calendar.getTime(), tr.passenger);
            HOPushManager.getInstance().setEmail(email);
            sendPlayerId();
            HOAnalyticManager.getInstance().logEvent(getBaseContext(),
                    new HOAnalyticManager.ALogLoginEvent("sso", true));
            HOPStorage.getInstance(getBaseContext()).setShow("shouldAskPayment", true);

            Intent intent = new Intent(getBaseContext(), Splash.class);
            // Splash is the task's root; clearing above it also drops a sign-up screen or an
            // earlier login screen left under this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // This screen finishes whatever the flags do, so going back never returns to it.
            finish();
            startActivity(intent);
        } catch (DataCheckException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setTitle(R.string.screens_sso_login_failed)
                    .setMessage(e.getMessage())
                    .setPositiveButton(R.string.all_action_dismiss)
                    .show(getSupportFragmentManager(), DIALOG_LOGIN_FAIL);
        } catch (Exception e) {
            // Any exception other than DataCheckException is only printed and logged. No dialog
            // appears, and the user stays on the login form.
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * The push player id goes to the passenger record when there is a subscription; the answer is
     * not needed.
     */
    private void sendPlayerId() {
        // The OneSignal user id is null while the device has no push subscription; in that case
        // nothing is sent.
        String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        if (playerId == null) {
            return;
        }
        // The update carries a PassengerV2 with only the player id set.
        PassengerV2 passengerV2 = new PassengerV2();
        passengerV2.oneSignalPlayerId = playerId;
        try {
            // Both callbacks are empty, so the outcome is neither shown nor retried.
            RestClientV2.getClient(getBaseContext()).api.updatePassenger(passengerV2)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
        } catch (CredentialException e) {
            // A CredentialException raised while building the call is only printed, and the login
            // goes on.
            e.printStackTrace();
        }
    }

    /**
     * The form and the progress view are shown one at a time. Every network path calls this with
     * false before it shows any dialog.
     */
    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Retrofit delivers the cancelled call's onFailure later on the main thread, after
        // loginForm is nulled below, so that callback stops at its null check.
        if (tokenCall != null) {
            tokenCall.cancel();
        }
        loginForm = null;
    }
}
