/*
 * Runs the payment-method step of onboarding. It loads the cached passenger and asks the server
 * for the passenger's payment methods. If at least one exists, the flow moves on at once; if none
 * exist, it requests a new payment method and opens the returned redirect URL in a WebView. A
 * custom WebViewClient watches every URL the payment page loads and moves on when a return URL
 * appears. A 401 from either request ends the screen with a deauthentication result, and the list
 * request is cancelled on pause and fetched again on resume if it never finished.
 */
package co.evmetec.hoponv2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.responses.CreatePaymentMethodResponse;
import co.evmetec.network2.v2.responses.PaymentMethodsResponseBody;

import com.wang.avi.AVLoadingIndicatorView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnBoardingPaymentMethod extends AppCompatActivity implements View.OnClickListener {
    private static final int REQUEST_CODE_ADD_PAYMENT = 451;
    private static final String TAG_PAYMENT_METHOD = "paymentMethod";
    private static final String TAG = "PaymentMethods";
    private static final String DIALOG_ERROR = "dialogError";
    private static final String DIALOG_ASK_APPROVE = "askApprove";

    /**
     * Created in onCreate on the main thread; intercept posts its UI work here because WebView
     * calls shouldInterceptRequest off the UI thread.
     */
    private Handler handler;

    private VHolder vHolder;
    /**
     * Redirect URL of the payment page itself; intercept lets this exact URL pass so loading the
     * page never counts as a return.
     */
    private String mNoInterceptUrl;

    /**
     * The list request in flight. It is set to null once the request is answered or fails for
     * real, but it stays set when cancelled, which is how onResume knows to fetch again.
     */
    private Call<PaymentMethodsResponseBody> paymentMethodsCall;
    /**
     * Read from the cache in onCreate; nextProfile depends on its profiles list to pick the next
     * screen.
     */
    PassengerV2 mPassenger;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.on_boarding_payment_skip:
                nextProfile();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_payment_method);
        vHolder = new VHolder(this);
        handler = new Handler();

        vHolder.webView.getSettings().setJavaScriptEnabled(true);
        vHolder.webView.getSettings().setBuiltInZoomControls(true);

        // Installed before any loadUrl, so intercept sees every request the payment page makes.
        vHolder.webView.setWebViewClient(new MyWebViewClient());

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        mPassenger = HOCacheManager
                .getInstance(getBaseContext(), RestClientV2.createGson())
                .syncFetchFromCache("keyPassenger", true, PassengerV2.class);

        featchCards();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here makes onFailure return early without clearing paymentMethodsCall,
        // leaving the cancelled call for onResume to detect.
        cancelForgroundRequests();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cancelForgroundRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A request that completed has already set the field to null, so only a fetch cut short by
        // onPause or onSaveInstanceState is repeated.
        if (paymentMethodsCall != null && paymentMethodsCall.isCanceled()) {
            vHolder.loadingIndicator.smoothToShow();
            featchCards();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void addCreditCard() {

        // Clears any earlier page before the new redirect URL arrives.
        vHolder.webView.loadUrl("about:blank");

        try {
            RestClientV2.getClient(getBaseContext()).api.createPaymentMethod().enqueue(new Callback<CreatePaymentMethodResponse>() {
                @Override
                public void onResponse(Call<CreatePaymentMethodResponse> call, Response<CreatePaymentMethodResponse> response) {
                    if (response.isSuccessful()) {
                        // The URL is stored before loading so intercept skips it when the WebView
                        // requests it.
                        vHolder.webView.setVisibility(View.VISIBLE);
                        mNoInterceptUrl = response.body().getData().redirectUrl;
                        vHolder.webView.loadUrl(response.body().getData().redirectUrl);
                    } else {
                        // On a 401 the caller receives RESULT_CODE_DEAUTHNTICATION, and every
                        // other error code goes to the shared error handler.
                        if (response.code() == 401) {
                            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                            finish();
                        } else {
                            GlobalActions.handleOtherResponseErrors(OnBoardingPaymentMethod.this, response.errorBody(), DIALOG_ERROR);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CreatePaymentMethodResponse> call, Throwable t) {
                    new HODialogV2.Builder(OnBoardingPaymentMethod.this, R.style.HoDialogV2)
                            .setTitle(R.string.payment_methods_dialog_title_failed_creating_payment_method)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    private void featchCards() {
        try {

            // Only one list request is kept alive; the cancelled one reaches onFailure, sees
            // isCanceled and returns.
            if (paymentMethodsCall != null) {
                paymentMethodsCall.cancel();
            }
            paymentMethodsCall = RestClientV2.getClient(getBaseContext()).api.paymentMethods();
            paymentMethodsCall.enqueue(new Callback<PaymentMethodsResponseBody>() {
                @Override
                public void onResponse(Call<PaymentMethodsResponseBody> call, Response<PaymentMethodsResponseBody> response) {
                    // Clearing the field marks the fetch as finished so onResume will not repeat
                    // it.
                    paymentMethodsCall = null;
                    vHolder.loadingIndicator.smoothToHide();

                    if (response.isSuccessful()) {
                        // With one or more methods the user has a card and skips ahead; an empty
                        // list, size 0, opens the add-card page instead.
                        if (response.body().getData().size() > 0) {
                            nextProfile();
                        } else {
                            addCreditCard();
                        }
                    } else {
                        if (response.code() == 401) {
                            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                            finish();
                        } else {
                            GlobalActions.handleOtherResponseErrors(OnBoardingPaymentMethod.this, response.errorBody(), DIALOG_ERROR);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PaymentMethodsResponseBody> call, Throwable t) {
                    if (vHolder != null)
                        vHolder.loadingIndicator.smoothToHide();
                    // A cancelled call keeps paymentMethodsCall set and shows no dialog, so a
                    // pause does not produce an error message.
                    if (call.isCanceled())
                        return;
                    paymentMethodsCall = null;
                    new HODialogV2.Builder(OnBoardingPaymentMethod.this, R.style.HoDialogV2)
                            .setTitle(R.string.payment_methods_dialog_title_failed_loading)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }


    void cancelForgroundRequests() {
        if (paymentMethodsCall != null) {
            paymentMethodsCall.cancel();
        }
    }

    /**
     * Scans the cached profiles for one with id 22 whose status reports approved, stops at the
     * first match, and returns false when none matches or the list is empty.
     */
    boolean hasApprovedAdultProfile() {
        boolean approved = false;
        for (PassengerProfileV2 passengerProfile : mPassenger.profiles) {
            if (passengerProfile.profileId == 22 && passengerProfile.status.isApproved()) {
                approved = true;
                break;
            }
        }
        return approved;
    }

    /**
     * Both branches use NEW_TASK and CLEAR_TASK, so the next screen starts a fresh task and this
     * screen, along with the earlier onboarding screens, leaves the back stack.
     */
    private void nextProfile() {
        if (hasApprovedAdultProfile()) {
            Intent intent;
            intent = new Intent(getBaseContext(), OnBoardingPermissions.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        } else {
            Intent intent;
            intent = new Intent(getBaseContext(), OnBoardingPreProfile.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        }
    }

    /**
     * Two overloads cover both sides of API 21: each one forwards only on its own side, so
     * intercept runs once per request. Every path returns null, which lets the WebView load each
     * URL normally.
     */
    class MyWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return intercept(view, request.getUrl().toString());
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return intercept(view, url);
            }
            return null;
        }

        // Watches the payment page's requests for its return URLs and then moves on to the next step.
        private WebResourceResponse intercept(WebView view, String url) {

            // Exact string comparison; the same address with a different query string is still
            // checked.
            if (mNoInterceptUrl != null && mNoInterceptUrl.equals(url)) {
                return null;
            }

            // Each '.' matches any single character, so both "close?success=true" and
            // "close/success/true" trigger the move on.
            if (url.matches(".*close.success.true.*")) {
                Log.v(TAG, "intercept:matches");
                // Hiding the view and starting an activity must happen on the main thread, hence
                // the post to handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                        nextProfile();
                    }
                });
            }
            if (url.matches(".*external_action_return_notifications.*")) {
                Log.v(TAG, "intercept:matches");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                        nextProfile();
                    }
                });
            }
            return null;
        }
    }


    /**
     * Looks up this screen's views once in onCreate so the callbacks can reach them without
     * repeated lookups.
     */
    static class VHolder {
        WebView webView;
        View addPaymentMethod;
        final AVLoadingIndicatorView loadingIndicator;
        RecyclerView creditCardRecycler;
        View noCreditCardText;
        View skip;

        VHolder(Activity parent) {
            webView = (WebView) parent.findViewById(R.id.paymentWebView);
            addPaymentMethod = parent.findViewById(R.id.addPaymentMethod);
            creditCardRecycler = (RecyclerView) parent.findViewById(R.id.creditCardRecycler);
            noCreditCardText = parent.findViewById(R.id.noCreditCardText);
            skip = parent.findViewById(R.id.on_boarding_payment_skip);

            // The skip button is wired only when the host implements OnClickListener; this
            // activity does, and its onClick calls nextProfile.
            if (parent instanceof View.OnClickListener) {
                skip.setOnClickListener((View.OnClickListener) parent);
            }

            loadingIndicator = (AVLoadingIndicatorView) parent.findViewById(R.id.codeValidationLoadingIndicator);

        }
    }
}
