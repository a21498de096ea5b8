/*
 * Offers the user a choice after login: add a payment method now, or later. "Later" runs the same
 * next-screen choice as the payment-method screen, based on whether the cached passenger has an
 * approved profile with id 22. "Payment method" opens OnBoardingPaymentMethod on top of this
 * screen.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;

public class OnBoardingPrePayment extends AppCompatActivity implements View.OnClickListener {
    PassengerV2 mPassenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_post_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.on_boarding_post_login_later).setOnClickListener(this);
        findViewById(R.id.on_boarding_post_payment_method).setOnClickListener(this);
        // The passenger must be cached before this screen opens, since nextProfile reads its
        // profiles.
        mPassenger = HOCacheManager
                .getInstance(getBaseContext(), RestClientV2.createGson())
                .syncFetchFromCache("keyPassenger", true, PassengerV2.class);
    }

    /**
     * Returns true at the first profile with id 22 whose status is approved, and false when none
     * matches.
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
     * The clear-task flags start the next screen in a fresh task, so back cannot return to this
     * screen.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.on_boarding_post_login_later:
                nextProfile();
                break;
            case R.id.on_boarding_post_payment_method:
                // This screen is not finished here; the payment screen later clears the task with
                // the same flags when it moves on.
                startActivity(new Intent(getBaseContext(), OnBoardingPaymentMethod.class));
                break;
        }
    }
}
