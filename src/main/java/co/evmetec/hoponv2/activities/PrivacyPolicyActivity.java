package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.hoponv2.R;

/**
 * The legal documents from the drawer: the privacy policy and the terms of service the user agreed
 * to at login. Each opens in WebViewActivity with the read-only request codes (860 and 920), which
 * give it an Up button and no agree buttons.
 */
public class PrivacyPolicyActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screens_privacy_title);
        findViewById(R.id.privacy_policy_row).setOnClickListener(this);
        findViewById(R.id.terms_of_service_row).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.privacy_policy_row) {
            open(getString(R.string.terms_mandatory_link1), SMSLogin.REQUEST_CODE_LINK_PRIVACY_POLICY_WITHOUT_BUTTONS);
        } else if (v.getId() == R.id.terms_of_service_row) {
            open(getString(R.string.terms_mandatory_link2), SMSLogin.REQUEST_CODE_LINK_TERMS_OF_SERVICE_WITHOUT_BUTTONS);
        }
    }

    private void open(String link, int requestCode) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.WEB_VIEW_LINK, link);
        intent.putExtra(WebViewActivity.WEB_VIEW_REQUEST_CODE, requestCode);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
