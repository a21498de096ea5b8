package co.evmetec.hoponv2.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.hoponv2.R;

/**
 * The passenger survey from the drawer's survey link: the survey page (setting survey_link) in a
 * WebView, with a progress bar while it loads, an error text with retry when it fails, and back
 * stepping through the survey's pages first.
 */
public class SurveyActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private View progress;
    private View error;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screens_survey_title);

        webView = findViewById(R.id.survey_webview);
        progress = findViewById(R.id.survey_progress);
        error = findViewById(R.id.survey_error);
        error.setOnClickListener(this);
        // Survey forms need scripts and keep answers between pages in DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SurveyClient());
        load();
    }

    private void load() {
        error.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        webView.loadUrl(getString(R.string.survey_link));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.survey_error) {
            load();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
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

    class SurveyClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
            // Only a failed page counts; a missing image or script inside it does not.
            if (request.isForMainFrame()) {
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        }
    }
}
