package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.hoponv2.R;

/**
 * Onboarding step before the profile, as OnBoardingPrePayment is before the payment method: it
 * explains why a profile is asked for. "Later" ends onboarding at OnBoardingPermissions, the other
 * button opens OnBoardingProfile.
 */
public class OnBoardingPreProfile extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_pre_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.screens_pre_profile_title);
        findViewById(R.id.on_boarding_pre_profile_later).setOnClickListener(this);
        findViewById(R.id.on_boarding_pre_profile_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.on_boarding_pre_profile_later) {
            Intent intent = new Intent(getBaseContext(), OnBoardingPermissions.class);
            // Same as OnBoardingProfile's skip: a fresh task, so back cannot return to onboarding.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        } else if (id == R.id.on_boarding_pre_profile_start) {
            // Kept below the profile screen, so back returns here.
            startActivity(new Intent(getBaseContext(), OnBoardingProfile.class));
        }
    }
}
