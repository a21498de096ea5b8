/*
 * Asks for coarse location and audio recording when the user taps OK, requesting only the ones not
 * yet granted. Whether the user grants or denies them, the flow continues to the Splash screen in
 * a fresh task.
 */
package co.evmetec.hoponv2.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.evmetec.hoponv2.R;

import java.util.ArrayList;

public class OnBoardingPermissions extends AppCompatActivity implements View.OnClickListener {
    private static final int REQUEST_CODE_ON_BOARDING_PERMISSIONS = 525;
    public static final String[] NEED_PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_permissions);

        findViewById(R.id.action_ok).setOnClickListener(this);
    }

    private void doPermissions() {

        ArrayList<String> needPermissions = new ArrayList<String>(2);
        // Collects only the permissions still missing; if none are missing, no dialog is shown and
        // the flow continues at once.
        for(String permission : NEED_PERMISSIONS) {
            if(ContextCompat.checkSelfPermission(getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permission);
            }
        }
        if(needPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions.size()]), REQUEST_CODE_ON_BOARDING_PERMISSIONS);
        } else {
            donePermissions();
        }
    }

    private void donePermissions() {
        Intent intent = new Intent(getBaseContext(), Splash.class);
        // CLEAR_TASK together with NEW_TASK drops this screen and the rest of the onboarding stack
        // behind Splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not examined, so denying either permission still moves the flow
        // on.
        donePermissions();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_ok:
                 doPermissions();
                break;
        }
    }


}
