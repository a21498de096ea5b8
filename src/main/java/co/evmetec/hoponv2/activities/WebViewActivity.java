/*
 * Loads the page given by the "link" extra into a WebView and sends a result back to the caller,
 * with the behaviour chosen by the "request_code" extra. The terms and privacy codes set the
 * toolbar title, privacy through a custom white TextView. Their "without buttons" variants add an
 * Up button, and for the variants with buttons the agree/disagree bar appears only once the scroll
 * view reaches its end. The two Ride codes install a WebViewClient that catches redirect URLs and
 * finishes with a result taken from the URL. requestCode is static and is assigned in onCreate
 * before VHolder is built, because VHolder's constructor reads it.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.hoponv2.R;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    public static final String WEB_VIEW_LINK = "link";
    public static final String WEB_VIEW_REQUEST_CODE = "request_code";
    private VHolder vHolder;
    static int requestCode;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        url = getIntent().getStringExtra(WEB_VIEW_LINK);
        // Falls back to 0 when the extra is missing.
        requestCode = getIntent().getIntExtra(WEB_VIEW_REQUEST_CODE, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        vHolder = new VHolder(this);
        // Only the two links without buttons get an Up button.
        if (requestCode == SMSLogin.REQUEST_CODE_LINK_TERMS_OF_SERVICE_WITHOUT_BUTTONS || requestCode == SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY_WITHOUT_BUTTONS) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        switch (requestCode) {
            case SMSLogin.REQUEST_CODE_LINK_TERMS_OF_SERVICE:
            case SMSLogin.REQUEST_CODE_LINK_TERMS_OF_SERVICE_WITHOUT_BUTTONS:
                // Both terms variants set only a plain string title.
                getSupportActionBar().setTitle(getString(R.string.signup_mandatory_agree_2_2));
                break;
            case SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY:
            case SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY_WITHOUT_BUTTONS:
                ActionBar ab = getSupportActionBar();
                ab.setDisplayShowCustomEnabled(true);
                if (requestCode == SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY_WITHOUT_BUTTONS) {
                    ab.setDisplayHomeAsUpEnabled(true);
                }
                TextView titleTextView = new TextView(this);
                titleTextView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                titleTextView.setText(getString(R.string.signup_mandatory_agree_1_2));
                titleTextView.setTextColor(Color.WHITE);
                // At 480 dpi this gives 6 * 3 = 18, and setTextSize applies that value as pixels.
                float textSizeInPixels = convertDpToPixel(6, WebViewActivity.this);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
                ab.setCustomView(titleTextView);
                break;
            case Ride.REQUEST_CODE_COMPLETE_VALIDATION:
            case Ride.REQUEST_CODE_COMPLETE_PURCHASE_TICKETS:
                // Only these two install the redirect-intercepting client and enable JavaScript.
                vHolder.privacyOrTermsWebView.setWebViewClient(webViewClient);
                vHolder.privacyOrTermsWebView.getSettings().setJavaScriptEnabled(true);
                break;
        }

        vHolder.btnAgree.setOnClickListener(this);
        vHolder.btnNotAgree.setOnClickListener(this);

        openWebView();
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixels equal dp × densityDpi / 160, not rounded; for example, 6 dp at 320 dpi gives 6 ×
        // 2 = 12 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Created as a field initializer, so the client already exists when onCreate assigns it.
     */
    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.i(TAG, "***shouldOverrideUrlLoading: " + request.getUrl().toString() + " " + request.getUrl().toString().matches(".*purchase_action_redirect.*"));

            // String.matches must match the whole string, hence the leading and trailing .*; any
            // URL that contains the marker counts.
            if (request.getUrl().toString().matches(".*purchase_action_redirect.*")) {
                // The platform calls this WebResourceRequest overload only on API 24 and later, so
                // this check always holds here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final String url = request.getUrl().toString();
                    // Handle the return url and report the result to the caller.
                    if (url.matches(".*purchase_action_redirect.*")){
                        Log.i(TAG, "***intercept:matches url: " + url);
                        Intent returnIntent = new Intent();
                        // "success" is tested first, so a URL that contains both words gives
                        // RESULT_OK. If it contains neither, no result is set before finish, and
                        // the caller gets the default RESULT_CANCELED with no data.
                        if (url.matches(".*success.*")) {
                            Log.i(TAG, "***intercept:matches url: success");
                            setResult(Activity.RESULT_OK, returnIntent);
                        } else{
                            if (url.matches(".*fail.*")) {
                                Log.i(TAG, "***intercept:matches url: fail");
                                // Uri.getQueryParameter returns null when error_message is absent,
                                // so the extra may be null.
                                returnIntent.putExtra("complete_validation_error", getPinCodeError(url));
                                setResult(Activity.RESULT_CANCELED, returnIntent);
                            }
                        }

                        finish();
                    }
                }
                // Returning true stops the WebView from loading the redirect URL itself.
                return true;
            }
            // Returning false lets the WebView load every other URL as usual.
            return false;
        }
    };

    private void openWebView() {
        vHolder.privacyOrTermsWebView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // onCreate registers only the two buttons with this listener.
        int id = v.getId();
        if (id == R.id.btn_agree) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (id == R.id.btn_not_agree) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private String getPinCodeError(String url) {
        // The value is decoded: for "…purchase_action_redirect?error_message=Bad%20PIN" this
        // returns "Bad PIN".
        return Uri.parse(url).getQueryParameter("error_message");
    }

    /**
     * Looks up the page views and, for the two codes with buttons, attaches a scroll listener that
     * shows the button bar only at the bottom of the content.
     */
    static class VHolder {
        WebView privacyOrTermsWebView;
        ScrollView privacyOrTermsScrollView;
        LinearLayoutCompat buttonsLinearLayout;
        CheckBox privacyPolicyCheckBox;
        Button btnAgree;
        Button btnNotAgree;

        VHolder(AppCompatActivity activity) {
            privacyOrTermsWebView = activity.findViewById(R.id.webview);
            privacyOrTermsScrollView = activity.findViewById(R.id.scrollview);
            buttonsLinearLayout = activity.findViewById(R.id.ll_buttons);
            privacyPolicyCheckBox = activity.findViewById(R.id.termsMandatoryCheckBox1);
            btnAgree = activity.findViewById(R.id.btn_agree);
            btnNotAgree = activity.findViewById(R.id.btn_not_agree);
            // Only for the two links with buttons do the buttons depend on the scroll position.
            if (requestCode == SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY
                    || requestCode == SMSLogin.REQUEST_CODE_LINK_TERMS_OF_SERVICE) {
                privacyOrTermsScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                    if (privacyOrTermsScrollView != null) {
                        // The bar appears only when scrollY is non-zero and the child's bottom
                        // fits in the visible window; for example, a child 2000 px tall in a 1200
                        // px view at scrollY 800 gives 2000 <= 2000, so the bar is shown.
                        if (privacyOrTermsScrollView.getScrollY() != 0 &&
                                privacyOrTermsScrollView.getChildAt(0).getBottom() <= privacyOrTermsScrollView.getHeight() + privacyOrTermsScrollView.getScrollY()) {
                            buttonsLinearLayout.setVisibility(View.VISIBLE);
                            // Converts 78 dp to pixels, rounded to the nearest; at density 2.0
                            // this gives 156.5, which becomes 156. The bottom padding keeps the
                            // end of the content above the bar.
                            int pixels = (int) (78 * activity.getResources().getDisplayMetrics().density + 0.5f);
                            privacyOrTermsScrollView.setPadding(0, 0, 0, pixels);
                        } else {
                            // Scrolling away from the bottom hides the bar and removes the padding
                            // again.
                            buttonsLinearLayout.setVisibility(View.GONE);
                            privacyOrTermsScrollView.setPadding(0, 0, 0, 0);
                        }
                    }
                });
            }
        }
    }
}
