/*
 * Collects email, password and name fields for an "sso" registration, sends them through the
 * passenger registration endpoint with Retrofit, and on success hands the same email and password
 * to SSOLogin. onCreate builds a VHolder of view references that the other methods read. It also
 * wires the sign-up button, the keyboard's enter action, the login button and two check rows to
 * the click handling. signUp keeps one request in registerResponseCall and shows a progress view
 * while it runs. onDestroy cancels the request and drops the holder, so late callbacks find no
 * views.
 */
package co.evmetec.hoponv2.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.evmetec.common.HOAnalyticManager;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.requests.RegisterRequestSSO;
import co.evmetec.network2.v2.responses.RegisterResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SSOSignUp extends AppCompatActivity implements View.OnClickListener {


    /**
     * Result code handed back to the caller when the user taps the login button instead of signing
     * up.
     */
    public static final int RESULT_LOG_IN = 423;
    public static final int RESULT_LOG_IN_WITH_CRED = 425;

    private static final String TAG = "SSOSignUp";
    /**
     * Fragment tag passed to GlobalActions when a rejected registration is reported.
     */
    private static final String DIALOG_ERROR = "dialogError";

    private VHolder vHolder;
    /**
     * The registration request in flight, if any; each signUp replaces it after cancelling the old
     * one, and onDestroy cancels it, so at most one request is tracked.
     */
    private Call<RegisterResponse> registerResponseCall;

    private static final String TRACK_TITLE = "SignUp";
    private static final String TRACK_PATH = "SignUp";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Logs a screen-path analytics event on every creation, including recreation of the
        // activity.
        HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.PathEvent(TRACK_PATH, TRACK_TITLE));
        setContentView(R.layout.bvg_sing_up_activity);
        // The holder looks views up with findViewById, so it must be built after setContentView or
        // every reference would be null.
        vHolder = new VHolder(this);

        vHolder.mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the id sent for the Enter key, so pressing it in the password field
                // submits the form; other actions return false and get default handling.
                if (id == EditorInfo.IME_NULL) {
                    signUp();
                    return true;
                }
                return false;
            }
        });
        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        // Each listener is attached only if its view exists in the layout, so a layout without one
        // of these ids does not crash here.
        if (mEmailSignInButton != null) {
            mEmailSignInButton.setOnClickListener(this);
        }
        View logInButton = findViewById(R.id.login_in_button);
        if (logInButton != null) {
            logInButton.setOnClickListener(this);
        }
        if (vHolder.termCheck != null) {
            vHolder.termCheck.setOnClickListener(this);
        }
        if (vHolder.trackerCheck != null) {
            vHolder.trackerCheck.setOnClickListener(this);
        }

    }

    /**
     * Shows or hides the progress UI and the login form.
     */
    private void showProgress(final boolean show) {
        // The fade length comes from the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again in the end listener, so each view settles on GONE or
        // VISIBLE to match show after the alpha fade; the form and the progress view always take
        // opposite states.
        vHolder.mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        vHolder.mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                vHolder.mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        vHolder.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        vHolder.mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                vHolder.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.email_sign_in_button:
                signUp();
                break;
            case R.id.login_in_button:
                // Hands RESULT_LOG_IN back to the caller and closes, leaving the login choice to
                // whoever started this screen.
                setResult(RESULT_LOG_IN);
                finish();
                break;
            case R.id.termsCheck:
                // CheckedTextView does not toggle itself on click, so the checked state is flipped
                // here; the instanceof test skips any view that is not Checkable.
                if (view instanceof Checkable) {
                    Checkable checkView = (Checkable) view;
                    checkView.setChecked(!checkView.isChecked());
                }
                break;
            case R.id.trackCheck:
                if (view instanceof Checkable) {
                    Checkable checkView = (Checkable) view;
                    checkView.setChecked(!checkView.isChecked());
                }
                break;
        }

    }

    private void signUp() {
        // Registration is blocked until the terms row is checked; the toast explains why and
        // nothing is sent.
        if (!vHolder.termCheck.isChecked()) {
            Toast.makeText(getBaseContext(), R.string.sign_up_prompt_must_agree, Toast.LENGTH_LONG).show();
            return;
        }
        final String email = vHolder.mEmailView.getText().toString();
        final String password = vHolder.mPasswordView.getText().toString();
        final String firstName = vHolder.firstName.getText().toString();
        final String lastName = vHolder.lastName.getText().toString();
        // Fields are sent as typed, with no trimming or empty checks here, after the "sso" type
        // string.
        RegisterRequestSSO registerRequestSSO =
                new RegisterRequestSSO("sso",
                        email, password, firstName, lastName);

        // Cancelling the previous call keeps a second tap from running two registrations; the
        // cancelled call still reaches onFailure, which returns early after hiding progress.
        if (registerResponseCall != null) {
            registerResponseCall.cancel();
            registerResponseCall = null;
        }


        registerResponseCall = RestClientIV2.getClient(getBaseContext()).iApi.registerPassenger(registerRequestSSO);
        // If the client gives no call, the method leaves before the progress view appears, so the
        // form stays usable.
        if (registerResponseCall == null) {
            return;
        }

        showProgress(true);

        registerResponseCall.enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    Log.v(TAG, "registerResponseCall Response Success");

                    HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.ALogSignUp(
                            "sso",
                            true));


                    // On success the email and password go to SSOLogin as extras, and this screen
                    // finishes so back does not return to the filled form.
                    Intent intent = new Intent(getBaseContext(), SSOLogin.class);

                    intent.putExtra("email", email);
                    intent.putExtra("password", password);
                    finish();
                    startActivity(intent);
                } else {
                    HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.ALogSignUp(
                            "sso",
                            false));
                    // Rejected responses keep the form on screen and let GlobalActions show the
                    // error body under DIALOG_ERROR.
                    GlobalActions.handleOtherResponseErrors(SSOSignUp.this, response.errorBody(), DIALOG_ERROR);
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                // The view holder is released in onDestroy, which also cancels the call.
                if (vHolder != null) {
                    showProgress(false);
                }
                Log.v(TAG, "registerResponseCall Failure");

                // Cancellation comes from a newer signUp or from onDestroy, neither of which is a
                // network error, so no analytics event or toast follows.
                if (call.isCanceled()) {
                    return;
                }
                HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.ALogSignUp(
                        "sso",
                        false));
                Toast.makeText(getBaseContext(), R.string.dialog_message_communication_error, Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling routes a late result to onFailure instead of onResponse, so SSOLogin is not
        // started after this screen is gone.
        if (registerResponseCall != null) {
            registerResponseCall.cancel();
            registerResponseCall = null;
        }
        this.vHolder = null;
    }

    /**
     * Caches the form's views once so the methods don't repeat findViewById; any field is null if
     * its id is missing from the layout.
     */
    static class VHolder {
        // UI references.
        private EditText mEmailView;
        private EditText mPasswordView;
        private CheckedTextView termCheck;
        private CheckedTextView trackerCheck;
        private View mProgressView;
        private View mLoginFormView;
        private EditText firstName;
        private EditText lastName;

        public VHolder(Activity activity) {
            // Set up the login form.
            this.mEmailView = (EditText) activity.findViewById(R.id.email);
            this.mPasswordView = (EditText) activity.findViewById(R.id.password);
            this.termCheck = (CheckedTextView) activity.findViewById(R.id.termsCheck);
            this.trackerCheck = (CheckedTextView) activity.findViewById(R.id.trackCheck);
            this.mLoginFormView = activity.findViewById(R.id.login_form);
            this.mProgressView = activity.findViewById(R.id.login_progress);
            this.firstName = (EditText) activity.findViewById(R.id.firstName);
            this.lastName = (EditText) activity.findViewById(R.id.lastName);
        }

    }

}
