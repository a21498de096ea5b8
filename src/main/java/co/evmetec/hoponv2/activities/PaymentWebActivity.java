/*
 * Hosts a payment web page given by the "url" intent extra and watches the WebView's traffic for a
 * URL containing "external_action_return_notifications". The request hooks, which may run off the
 * main thread, all pass URLs to intercept. intercept posts its work to the handler made in
 * onCreate, so the one-shot flag and the view model are touched on the main thread. Once the
 * return URL is seen, it hides the page and waits for a non-empty payment method list from the
 * view model's retrying source. It then opens PaymentMethod2 and finishes, while every hook leaves
 * the actual loading to the WebView.
 */
package co.evmetec.hoponv2.activities;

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
import androidx.lifecycle.ViewModelProviders;

import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.PaymentMethodAdapter2;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;
import co.evmetec.hoponv2.viewmodel.PaymentMethodListViewModel;

public class PaymentWebActivity extends AppCompatActivity implements PaymentMethodAdapter2.OnPaymentMethodListener {
    private static final String TAG = "PaymentWeb";
    private WebView webView;
    private String url;
    /**
     * Starting URL, which intercept skips so the first load never counts as the return.
     */
    private String mNoInterceptUrl;
    private Handler handler;
    /**
     * Set on the main thread by the first matched return, so later matches from redirects or
     * repeated requests start no second observer.
     */
    private boolean mReturnHandled;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Created here on the main thread, so runnables posted to it from WebView worker threads
        // run on the main thread.
        handler = new Handler();

        webView = findViewById(R.id.paymentWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new MyWebViewClient());
        url = getIntent().getStringExtra("url");
        mNoInterceptUrl = url;
        // Kept hidden until onPageFinished shows it, so no half-loaded first page is seen.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(url);
    }


    @Override
    public void onPaymentMethodClicked(PaymentMethodEntity paymentMethod) {

    }

    @Override
    public void onDefaultClicked(PaymentMethodEntity paymentMethod) {

    }

    @Override
    public void onPaymentMethodLongClicked(PaymentMethodEntity paymentMethod) {

    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // From API 21 requests arrive here. A "Location" request header is checked as well as
            // the URL, but only the URL check's result is returned, and that is always null, so
            // the WebView loads every resource itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(request.getRequestHeaders().containsKey("Location")){
                    intercept(request.getRequestHeaders().get("Location"));
                }

                return  intercept(request.getUrl().toString());
            }else{
                return  null;
            }

        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Acts only below API 21, so the two overloads never both handle the same request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
               return  intercept(url);
            }
            return  null;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.v(TAG,"onLoadResource:url:"+url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.v(TAG,"shouldOverrideUrlLoading:request.getUrl():"+request.getUrl());
            intercept(url);
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG,"shouldOverrideUrlLoading:url:"+url);
            intercept(url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the INVISIBLE state is changed here, so after intercept sets GONE, later page
            // finishes leave the view hidden.
            if(webView.getVisibility() == View.INVISIBLE)
            webView.setVisibility(View.VISIBLE);
        }

        // When the payment page returns, wait for the payment methods and go to the list
        private WebResourceResponse intercept(String url) {
            Log.v(TAG,"intercept:url:"+url);
            // For example, the page passed in the intent loads with a url equal to mNoInterceptUrl
            // and returns here before the pattern test.
            if(mNoInterceptUrl != null && mNoInterceptUrl.equals(url))return null;

            // String.matches needs the whole string to match, so the leading and trailing ".*" let
            // the marker appear anywhere in the URL.
            if(url.matches(".*external_action_return_notifications.*")){
                Log.v(TAG,"intercept:matches");
                handler.post(()->{
                    if(mReturnHandled)return;
                    mReturnHandled = true;
                    webView.setVisibility(View.GONE);
                    PaymentMethodListViewModel paymentMethodListViewModel =
                            ViewModelProviders.of(PaymentWebActivity.this).get(PaymentMethodListViewModel.class);
                    paymentMethodListViewModel.getPaymentMethodsWithRetries().observe(PaymentWebActivity.this, paymentMethods -> {
                        // An empty or null list is ignored, and the observer keeps waiting for a
                        // later emission. Once the list is started, later emissions are ignored.
                        if(paymentMethods != null && paymentMethods.size() > 0 && !isFinishing()) {
                            Intent getPaymentMethodIntent = new Intent(getBaseContext(), PaymentMethod2.class);
                            startActivity(getPaymentMethodIntent);
                            finish();
                        }
                    });
                });
            }
            return null;
        }
        void addPending(){
            PaymentMethodEntity paymentMethodEntity = new PaymentMethodEntity();
            // PaymentMethod2 sorts higher ids first, so this placeholder entry would sit at the
            // top of that list.
            paymentMethodEntity.setId(Integer.MAX_VALUE);
            paymentMethodEntity.setPublicIdentifier(getString(R.string.payment_method_in_process));
            paymentMethodEntity.setPaymentMethodTypeId(99);
            paymentMethodEntity.setLocalCreatedAt(System.currentTimeMillis());
            ((EvmeTecApp)getApplication()).getRepository().addPaymentMethod(paymentMethodEntity);
        }
    }

}
