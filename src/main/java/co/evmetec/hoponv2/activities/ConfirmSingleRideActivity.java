/*
 * Confirms a single ride and, when pay is tapped, sends a validation request for the beacon code
 * passed in the intent. An overlay dialog is shown while the request runs. It is dismissed on
 * response, on failure, on a credential error and on every resume. A successful reply carrying
 * validations is cached under "validationSaveKey" and logged as a bus travel event. It then opens
 * BoardingPass2 with those validations. The pending call is cancelled in onDestroy.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.common.HOFormatter;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.ConfirmRideData;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.fragments.ErrorOverlayDialog;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.ValidationV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmSingleRideActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ConfirmRide";
    private static final String TAG_ERROR_DIALOG = "errorDialog";
    private VHolder vHolder;
    /**
     * Is 0 when the intent has no "beaconCode" extra, and activateTravel then does nothing.
     */
    private long beaconCode;
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private Call<ValidationResponseBodyV2> validationCall;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_single_ride);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        // The close icon replaces the back arrow; tapping it finishes via onSupportNavigateUp.
        ab.setHomeAsUpIndicator(R.drawable.close_btn);
        ab.setDisplayHomeAsUpEnabled(true);

        vHolder = new VHolder(this);
        ConfirmRideData confirmRideData = ConfirmRideData.createRideData(getBaseContext());

        vHolder.lineAndOperator.setText(getString(R.string.line_n_operator_format, confirmRideData.lineName, confirmRideData.operator));
        String price = HOFormatter.priceFormat(confirmRideData.priceCents, confirmRideData.currency);
        vHolder.labelAndPrice.setText(getString(R.string.confirm_single_ride_label_n_price_format, price));
        vHolder.passengerProfile.setText(confirmRideData.passengerProfileName);
        vHolder.cardingMethod.setText(confirmRideData.cardingMethod);
        vHolder.paymentMethodNumber.setText(confirmRideData.cardingMethodShortIdentifier);
        // The same formatted price feeds both the label and the pay button.
        vHolder.pay.setText(getString(R.string.pay_and_price_format, price));

        handler = new Handler();

        beaconCode = getIntent().getLongExtra("beaconCode", 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the pay button is handled; VHolder registers this activity as its listener.
        switch (view.getId()) {
            case R.id.pay_button:
                activateTravel();
                break;
        }
    }

    /**
     * Shows the overlay, then waits four seconds on a background thread. It posts back through
     * handler to dismiss the overlay and open BoardingPass2 without any validation extras.
     */
    private void doPayment() {
        new ErrorOverlayDialog().show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissErrorDialog();
                        Intent boardingPass = new Intent(getBaseContext(), BoardingPass2.class);
                        startActivity(boardingPass);
                    }
                });
            }
        });
    }

    private void activateTravel() {
        if (beaconCode == 0)
            return;
        new ErrorOverlayDialog().show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
        ValidationRequestBodyV2 body = new ValidationRequestBodyV2(beaconCode, 4);
        // Auto-buy is requested only when the app launch data reports the single-ride auto-buy
        // feature as supported.
        body.auto_buy = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.singleRideAutoBuy");
        try {
            RestClientV2 apiClient = RestClientV2.getClient(getBaseContext());
            validationCall = apiClient.api.validation(body);
            validationCall.enqueue(new ValidationCallback());
        } catch (CredentialException e) {
            e.printStackTrace();
            // The overlay's show is still pending; it must be added before it can be found.
            getSupportFragmentManager().executePendingTransactions();
            dismissErrorDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any overlay left over from before the pause, for example on returning from
        // BoardingPass2.
        dismissErrorDialog();
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes Retrofit call onFailure with isCanceled() true, and that path returns
        // before reporting to Crashlytics.
        if (validationCall != null)
            validationCall.cancel();
        super.onDestroy();
    }

    void dismissErrorDialog() {
        // dismissAllowingStateLoss allows dismissal even after the state has been saved, as when a
        // callback lands while the activity is stopped.
        ErrorOverlayDialog errorDialog = (ErrorOverlayDialog) getSupportFragmentManager().findFragmentByTag(TAG_ERROR_DIALOG);
        if (errorDialog != null)
            errorDialog.dismissAllowingStateLoss();
    }

    class ValidationCallback implements Callback<ValidationResponseBodyV2> {

        @Override
        public void onResponse(Call<ValidationResponseBodyV2> call, Response<ValidationResponseBodyV2> response) {
            dismissErrorDialog();

            // Non-2xx replies are only logged, with 401 logged separately from other codes; the
            // user stays on this screen.
            if (response.isSuccessful()) {
                handleSuccessResponse(response);
            } else {
                if (response.code() == 401) {
                    Log.d(TAG, "Authentication Error");
                } else {
                    Log.d(TAG, "Validation Error Other");
                }
            }
        }

        @Override
        public void onFailure(Call<ValidationResponseBodyV2> call, Throwable t) {
            dismissErrorDialog();
            Log.v(TAG, "activateTravelNetwork", t);

            // Cancellations come from onDestroy and are not recorded as crashes.
            if (call.isCanceled()) {
                return;
            }

            Log.v(TAG, "validationCall failure");
            FirebaseCrashlytics.getInstance().recordException(t);
        }

        private void handleSuccessResponse(Response<ValidationResponseBodyV2> response) {
            // Result code 2 is only logged. The reply proceeds only when the payload is absent or
            // has no confirmAutoBuy; otherwise nothing further happens.
            if (response.body().getResultCode() == 2) {
                Log.v(TAG, "Error: not enough tickets");
            } else if (response.body().getPayload() == null || response.body().getPayload().confirmAutoBuy == null) {
                Log.v(TAG, "validationCall response success");
                ArrayList<ValidationV2> validations = response.body().getData();
                // A null or empty validation list leads to no caching and no navigation.
                if (validations != null && validations.size() > 0) {
                    try {
                        HOCacheManager cache = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());
                        // The body is stored under a fixed key with the current time. An
                        // IOException here also skips the analytics event and the navigation
                        // below.
                        cache.syncPutInCache("validationSaveKey", Calendar.getInstance().getTime(), response.body());

                        // Calling logEvent after successful validation
                        HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.ATravelEvent("bus", validations.get(0).vehicleID));

                        Intent i = new Intent(getBaseContext(), BoardingPass2.class);
                        // BoardingPass2 receives the validations under
                        // "parcelableArrayValidations".
                        i.putExtra("parcelableArrayValidations", validations);
                        startActivity(i);
                    } catch (IOException e) {
                        e.printStackTrace();
                        HOCrashManager.getInstance().logException(e);
                    }
                }
            }
        }
    }

    static class VHolder {
        final TextView lineAndOperator;
        final TextView labelAndPrice;
        final TextView cardingMethod;
        final TextView paymentMethodNumber;
        final TextView passengerProfile;
        final Button pay;

        VHolder(AppCompatActivity activity) {
            lineAndOperator = activity.findViewById(R.id.confirm_single_ride_line_n_operator);
            labelAndPrice = activity.findViewById(R.id.confirm_single_ride_label_n_price);
            cardingMethod = activity.findViewById(R.id.carding_method);
            cardingMethod.setPaintFlags(cardingMethod.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            paymentMethodNumber = activity.findViewById(R.id.payment_method_number);
            passengerProfile = activity.findViewById(R.id.passenger_profile);
            pay = activity.findViewById(R.id.pay_button);
            // The cast requires the hosting activity to implement View.OnClickListener, which
            // ConfirmSingleRideActivity does.
            pay.setOnClickListener((View.OnClickListener) activity);
        }

    }
}
