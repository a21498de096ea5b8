/*
 * Drives the ride validation screen. A vehicle code comes from a QR scan or, when none is given,
 * from the ride settings. It is combined with any pending multi-ticket selection into a validation
 * request and sent with Retrofit. ValidationCallback then does one of three things: it shows a
 * store dialog, it asks the user to confirm an automatic purchase, or it caches the returned
 * validations and opens the boarding pass. Receipt-button visibility is recomputed from the cache
 * and from the first validation's validity time, and an alarm broadcast re-runs that check after
 * expiry. Dialog buttons return through onHODialogButtonClicked, which routes on the dialog tag.
 */
package co.evmetec.hoponv2.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.barcodescanner.CaptureActivityPortrait;
import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.BarCodeDecoder;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.common.PermissionAskNRun;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.data.LocalData;
import co.evmetec.hoponui.DetectorView;
import co.evmetec.hoponui.HOAudio;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponui.Utils;
import co.evmetec.hoponui.VerboseDialogFragment;
import co.evmetec.hoponv2.DetectionP;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.IntentManager2;
import co.evmetec.hoponv2.MultiDetectionObject;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.RideSettings;
import co.evmetec.hoponv2.loaders.RideLoader;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.HOPStorage;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.ValidationV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.threeten.bp.ZonedDateTime;

import retrofit2.Call;
import retrofit2.Response;

@Deprecated
public class ValidationRideActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, View.OnLongClickListener, LoaderManager.LoaderCallbacks<RideLoader.RideLoaderResponse>, OSSubscriptionObserver,
        HODialogV2.HoDialogListener {
    /**
     * Passed to the PermissionAskNRun builder in onCreate; onRequestPermissionsResult forwards
     * every result to that helper so it can match this code.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 245;

    /**
     * Used for screens whose result matters only for the deauthentication and navigation result
     * codes handled at the top of onActivityResult.
     */
    public static final int REQUEST_CODE_GENERIC = 22;
    public static final int REQUEST_CODE_VEHICLES = 425;
    /**
     * Its result carries the selected tickets, which are kept in multiDetectionObject for the next
     * validation.
     */
    public static final int REQUEST_CODE_MULTI_TICKET = 324;
    /**
     * Its result is a scanned QR string that onActivityResult decodes into a vehicle code and
     * validates.
     */
    public static final int REQUEST_CODE_GET_CODE_TRAVEL_BUS_FROM_QR_ACTION = 284;
    /**
     * Request code of the alarm PendingIntent; with FLAG_CANCEL_CURRENT, each setAlarm call
     * replaces the previously scheduled broadcast that has this code.
     */
    public static final int REQUEST_CODE_CHECK_RECEIPT = 505;
    private static final String TAG = "Ride";
    /**
     * Bundle key for the pending multi-ticket selection; restoreInstanceState must read it under
     * the same key.
     */
    private static final String EXTRA_PARCEL_MULTI_DETECTION_OBJECT = "multiDetectionObject";
    private static final String TRACK_TITLE = "Main";
    private static final String TRACK_PATH = "Ride";
    /**
     * Permissions requested through PermissionAskNRun; only coarse location is listed.
     */
    private final String[] requiredPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by the alarm intent in setAlarm and the IntentFilter registered in onResume; both
     * must match for the receipt check to fire.
     */
    private static final String ACTION_CHECK_RECEIPT = "co.evmetec.broadcast.CHECK_RECEIPT";

    /**
     * Tags passed to HODialogV2.show; onHODialogButtonClicked compares them to decide which action
     * a button press triggers.
     */
    private static final String DIALOG_NO_ADULT_PROFILE = "dialogNoAdultProfile";
    /**
     * HoDialog tags
     **/
    private static final String DIALOG_NO_ENOGTH_TICKETS = "dialogNotEnogthTickets";
    private static final String DIALOG_ASK_QR_SCAN = "dialogAsQrScan";
    private static final String DIALOG_PROFILE_CHANGED = "dialogProfileChange";
    private static final String DIALOG_ASK_PAYMENT_METHOD = "dialogPaymentMethod";
    private static final String DIALOG_ERROR = "errorDialog";
    private static final String DIALOG_VERBOSE = "dialogVerbose";
    private static final String DIALOG_PAY_CONFIRMATION = "dialogPayConfirmation";
    private static final String DIALOG_ASK_CONFIRM = "dialogAskConfirm";
    private static final String DIALOG_ASK_TRAVEL_SMS = "askTravelSms";

    /**
     * Built once in onCreate; activateTravel reads its timeout behaviour, fallback detection code
     * and detection type when no detection item is supplied.
     */
    private RideSettings rideSettings;
    private BroadcastReceiver biboEventReceiver;
    //permission ask and run
    private PermissionAskNRun permissionAskNRunBeacon;
    /**
     * Holds the screen's views; onDestroy sets it to null, which is why
     * ValidationCallback.onFailure checks it before use.
     */
    private VHolder vHolder;
    /**
     * Current validations, filled from the saved bundle, the loader, the cache or a fresh
     * response; the first element's validity time controls the receipt button.
     */
    private ArrayList<ValidationV2> mValidations;
    private ReceiptReceiver receiptReceiver;
    /**
     * The single in-flight validation request; it is cancelled before a new one starts and when
     * instance state is saved.
     */
    private Call<ValidationResponseBodyV2> validationCall;
    /**
     * Wall-clock start of the last network validation; the success path subtracts it from the save
     * time to log a timed analytics event.
     */
    private long requestTime;
    /**
     * Pending multi-ticket selection; activateTravel copies it into the next request and then
     * clears it, so it applies to one ride only.
     */
    private MultiDetectionObject multiDetectionObject;
    /**
     * Request body built by activateTravel and sent by activateTravelNetwork; the two steps share
     * it through this field.
     */
    private ValidationRequestBodyV2 validationRequestBody;
    /**
     * Auto-buy offer from the last response; if the user confirms, activateTravelFromCache resends
     * using its cacheId.
     */
    private ValidationResponseBodyV2.ConfirmAutoBuy confirmAutoBuy;

    /**
     * Saves the multi-ticket selection and validations under the keys that restoreInstanceState
     * reads. The call is cancelled first, so its onFailure sees isCanceled and returns without an
     * error dialog.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_PARCEL_MULTI_DETECTION_OBJECT, multiDetectionObject);
        if (validationCall != null) {
            validationCall.cancel();
            validationCall = null;
        }
        if (mValidations != null) {
            outState.putParcelableArrayList("parcelableArrayValidations", mValidations);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.detectorreceipt) {
            showReceipt();
        } else if (id == R.id.evmeTecMultiTicketButton) {
            //multiple tickets activity
            startActivityForResult(new Intent(getBaseContext(), MultipleTicketsFerry.class), REQUEST_CODE_MULTI_TICKET);
        }
    }

    private void cancelDetection() {
        vHolder.showDetecting(false);
    }

    /**
     * Opens the boarding pass screen that matches the configured version and hands it the current
     * validations, which may be null.
     */
    private void showReceipt() {
        Intent intent = IntentManager2.createBoardingPassIntent(getBaseContext(),  AppLaunchBase
                .getInstance(getBaseContext()).getVersion("co.evmetec.v2.boardingPassVersion"));
        intent.putExtra("parcelableArrayValidations", mValidations);
        startActivityForResult(intent, REQUEST_CODE_GENERIC);

    }

    /**
     * restoreInstanceState runs before the loader starts, so onLoadFinished finds restored
     * validations and keeps them. VHolder is created after setContentView because it looks up
     * views in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity so onOSSubscriptionChanged receives push subscription changes.
        OneSignal.addSubscriptionObserver(this);
        receiptReceiver = new ReceiptReceiver();
        rideSettings = new RideSettingsMaker(this).build();
        HOAnalyticManager.getInstance()
                .logEvent(getApplicationContext(), new HOAnalyticManager.PathEvent(TRACK_PATH, TRACK_TITLE));
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
        setContentView(R.layout.activity_validation_ride);
        setTitle(R.string.title_activity_ride);

        vHolder = new VHolder(this);
        vHolder.setMultiRide(AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.multiride"));
        vHolder.setOnClickListeners(this);
        // The detector's long-press verbose dialog is wired up only when the app launch config is
        // verbose.
        if (AppLaunchBase.getInstance(getBaseContext()).isVerbose()) {
            vHolder.detectorView.setOnLongClickListener(this);
        }

        //setup permission ask and run
        try {
            // If the builder throws InstantiationException, the exception is logged and
            // permissionAskNRunBeacon stays null.
            PermissionAskNRun.Builder barAsk = new PermissionAskNRun.Builder().setActivity(this)
                    .setRequestCode(REQUEST_CODE_PERMISSIONS);

            barAsk.setPermissions(requiredPermissions);
            permissionAskNRunBeacon = barAsk.build();
        }
        catch (InstantiationException e) {
            Log.v(TAG, "permissionAskNRun", e);
        }


        // The Crashlytics user id and the loader start share this try block, so an exception while
        // reading the user identifier also skips initLoader.
        try {
            FirebaseCrashlytics.getInstance()
                    .setUserId(SecureStorageV2.getInstance(getBaseContext()).getUserIdentifier());
            // Loader id 0 makes onCreateLoader build a RideLoader; its result arrives in
            // onLoadFinished.
            getLoaderManager().initLoader(0, null, this);
            if (ContextCompat
                    .checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }


    }

    /**
     * Either value can be null if it was never saved; onResume then falls back to the cache when
     * mValidations is null.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        multiDetectionObject = savedInstanceState.getParcelable(EXTRA_PARCEL_MULTI_DETECTION_OBJECT);
        mValidations = savedInstanceState.getParcelableArrayList("parcelableArrayValidations");
    }

    /**
     * An open navigation drawer is closed first; only a second back press leaves the activity.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Runs the navigation for the chosen item and closes the drawer; returning true marks the item
     * as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        doNavigationAction(id);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The helper gets the result before the superclass so it can run its pending action for
     * REQUEST_CODE_PERMISSIONS.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionAskNRunBeacon.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void startProfileActivity() {
        Intent intent = new Intent(this, MyProfile.class);
        startActivityForResult(intent, REQUEST_CODE_GENERIC);
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialog) {
        return null;
    }

    /**
     * Only button value 1 triggers an action, and any other value is ignored. The tags differ, so
     * at most one branch fires per call. Both the profile-changed and no-adult-profile dialogs
     * open the profile screen.
     */
    @Override
    public void onHODialogButtonClicked(String tag, int button) {
        if (tag.equals(DIALOG_NO_ENOGTH_TICKETS) && button == 1) {
            startActivityForStore();
        }
        if (tag.equals(DIALOG_ASK_QR_SCAN) && button == 1) {
            startActivityForQR();
        }
        if (tag.equals(DIALOG_PROFILE_CHANGED) && button == 1) {
            startProfileActivity();
        }
        if (tag.equals(DIALOG_ASK_PAYMENT_METHOD) && button == 1) {
            startActivityForPaymentMethods();
        }
        if (tag.equals(DIALOG_ASK_CONFIRM) && button == 1) {
            activateTravelFromCache();
        }
        if (tag.equals(DIALOG_NO_ADULT_PROFILE) && button == 1) {
            startProfileActivity();
        }
    }

    /**
     * Started without a result code, so returning from the payment screen does not pass through
     * onActivityResult.
     */
    public void startActivityForPaymentMethods() {
        Intent intent = IntentManager2.createAddPaymentMethodIntent(getBaseContext(),  AppLaunchBase
                .getInstance(getBaseContext()).getVersion("co.evmetec.v2.paymentMethodVersion"));
        startActivity(intent);
    }

    /**
     * Sends a request built only from the offer's cacheId and handles it with ValidationCallback
     * like any other validation. It does not update requestTime or the detecting state, so a later
     * timed event measures from the original request.
     */
    private void activateTravelFromCache() {
        if (confirmAutoBuy != null) {
            ValidationRequestBodyV2 validationRequestBody = new ValidationRequestBodyV2(confirmAutoBuy.cacheId);
            try {
                validationCall = RestClientV2.getClient(getBaseContext()).api.validation(validationRequestBody);
                ValidationCallback callback = new ValidationCallback();
                validationCall.enqueue(callback);
            }
            catch (CredentialException e) {
                e.printStackTrace();
                HOCrashManager.getInstance().logException(e);
                new HODialogV2.Builder(this, R.style.HoDialogV2)
                        .setTitle(R.string.validation_error_title)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.validation_error_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_ERROR);
            }

        }
    }

    /**
     * this method start store activity for result
     */
    public void startActivityForStore() {

        // When the noDefaultProfile feature is on, the store opens only after hasAdultProfile
        // finds an approved matching profile; otherwise the profile-required dialog is shown.
        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.noDefaultProfile")) {
            if (!hasAdultProfile()) {
                showNoDefaultProfile();
                return;
            }
        }


        Intent intent = IntentManager2.createStoreIntent(getBaseContext(),  AppLaunchBase
                .getInstance(getBaseContext()).getVersion("co.evmetec.v2.storeVersion"));
        startActivityForResult(intent, REQUEST_CODE_GENERIC);
    }

    /**
     * this method is called when the session is no longer authorized
     */
    public void deAuth() {
        FirebaseCrashlytics.getInstance().log("deAuth");
        Log.i(TAG, "deAuth");

        //remove all stored secure
        try {
            SecureStorageV2.getInstance(getBaseContext()).clearData();
        } catch (CredentialException e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
        RestClientV2.resetClient();
        LocalData.clearData(getBaseContext());
        HOPStorage.getInstance(getBaseContext()).clearData();

        //redirect to splash
        Intent intent = new Intent(getBaseContext(), Splash.class);
        finish();
        startActivity(intent);
    }


    /**
     * Registers the receipt receiver (unregistered in onPause) and re-checks the receipt button.
     * Validations are loaded from the cache only when none are in memory.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ACTION_CHECK_RECEIPT);
        registerReceiver(receiptReceiver, intentFilter);

        checkReceiptAvailable();

        if (mValidations == null) {
            loadValidationsFromCache();
        }
    }

    /**
     * @param id start new activity according to navigation item
     */
    public void doNavigationAction(int id) {
        Intent intent = HONavigationHelper.getNavigationIntent(getBaseContext(), id);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_GENERIC);
        }
    }

    /**
     * The deauthentication and navigation result codes are checked for every request code before
     * the request-specific branches run. The home item is re-checked in the drawer whenever any
     * child screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (vHolder.navigationView != null) {
            vHolder.navigationView.setCheckedItem(R.id.nav_home);
        }

        if (resultCode == Extras.RESULT_CODE_DEAUTHNTICATION) {
            //perform logout
            deAuth();
        }
        else if (resultCode == Extras.RESULT_CODE_NAV) {
            //redirect to other navigation
            int navID = data.getIntExtra(Extras.EXTRA_NAV_ITEM_ID, 0);
            doNavigationAction(navID);
        }
        if (requestCode == REQUEST_CODE_GET_CODE_TRAVEL_BUS_FROM_QR_ACTION) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text comes from the SCAN_RESULT extra; getBarcodeActivityResult
                // returns null when the result is not RESULT_OK.
                String content = getBarcodeActivityResult(resultCode, data);
                try {
                    BarCodeDecoder decoder = new BarCodeDecoder();
                    // The decoder throws BarCodeDecoderException on content it cannot read; the
                    // exception is logged and no validation is sent.
                    long qrData = decoder.extractVehicleCode(content);

                    // The scanned code becomes a detection item with source type 3 and zero for
                    // its other two values, then follows the same path as any detection.
                    DetectionP.DetectionItem detectionItem = new DetectionP.DetectionItem(qrData
                            , 3, 0L, 0.0);
                    activateTravel(detectionItem);

                }
                catch (BarCodeDecoder.BarCodeDecoderException e) {
                    e.printStackTrace();
                    HOCrashManager.getInstance().logException(e);
                }
            }
        }
        else if (requestCode == REQUEST_CODE_MULTI_TICKET) {
            if (resultCode == Activity.RESULT_OK) {
                //keep the selected tickets for the next validation
                multiDetectionObject = data
                        .getParcelableExtra("multiTickets");
            }
        }
    }

    /**
     * Returns null for any result other than RESULT_OK, otherwise the SCAN_RESULT string from
     * data.
     */
    private String getBarcodeActivityResult(int resultCode, Intent data) {
        String content = null;
        if (resultCode == Activity.RESULT_OK) {
            content = data.getStringExtra("SCAN_RESULT");
        }
        return content;
    }


    /**
     * Mirrors the registration in onResume, so the receipt receiver is active only while the
     * screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiptReceiver);
        if (biboEventReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(biboEventReceiver);
        }
    }

    /**
     * vHolder is set to null so network callbacks that arrive after destruction can detect it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        vHolder = null;
    }

    /**
     * With no detection item, a timeout behaviour of 2 substitutes the configured fallback code
     * and type. A behaviour of 1 asks the user to scan a QR code and stops. The scan result
     * returns through onActivityResult into this method with a real item.
     */
    private void activateTravel(DetectionP.DetectionItem detectionItem) {
        vHolder.showDetecting(false);
        if (detectionItem == null) {
            if (rideSettings.getTimeOutBehaivor() == 2) {
                detectionItem = new DetectionP.DetectionItem(rideSettings.detectionCode
                        , rideSettings.detectionType, 0L, 0.0);
            }
            else if (rideSettings.timeOutBehaivor == 1) {
                new HODialogV2.Builder(this, R.style.HoDialogV2)
                        .setMessage(R.string.travel_beacon_not_detected_scan_qr)
                        .setPositiveButton(R.string.alert_positive_scan)
                        .show(getSupportFragmentManager(), DIALOG_ASK_QR_SCAN);
                return;
            }
        }

        // Built from the detection code and its source type; the branches below add multi-ticket
        // data and the auto-buy flag.
        validationRequestBody = new ValidationRequestBodyV2(detectionItem.code, detectionItem.sourceType);
        // A pending multi-ticket selection sets auto_buy from the multi-ride flag and is copied
        // into the request. It is then cleared, so the following validation is a single ride that
        // uses the single-ride auto-buy flag.
        if (multiDetectionObject != null) {
            validationRequestBody.auto_buy = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.multiRideAutoBuy");
            validationRequestBody.setBoardingProfiles(multiDetectionObject.boardingProfiles);
            validationRequestBody.setBoardingEntities(multiDetectionObject.boardingEntities);
            validationRequestBody.setActivateSelf(multiDetectionObject.activateSelf);
            validationRequestBody.setBikesCount(multiDetectionObject.bikeCount);
            multiDetectionObject = null;
        } else {
            validationRequestBody.auto_buy = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.singleRideAutoBuy");
        }

        // When sms_validation is supported and no network is available, the method returns quietly
        // with the detecting state reset and no request sent.
        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.sms_validation")) {
            if (!HasNetwork()) {
                vHolder.showDetecting(false);
                return;
            }
        }
        // Any exception from the network step, including CredentialException from client creation,
        // is logged, the detecting state is reset and a general error dialog is shown.
        try {
            activateTravelNetwork();
        }
        catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
            vHolder.showDetecting(false);
            new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setMessage(R.string.general_error_alert_title)
                    .setPositiveButton(R.string.action_approve)
                    .show(getSupportFragmentManager(), DIALOG_ERROR);
        }
    }

    /**
     * this method checks for an active or connecting network
     *
     * @return true when a network is available
     */
    private boolean HasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        Log.v(TAG, "isConnected:" + isConnected);
        return isConnected;
    }

    /**
     * Reads the cached passenger synchronously under keyPassenger. Returns true as soon as one
     * profile is approved and has profile id 22, and false when no profile matches.
     */
    boolean hasAdultProfile(){

         final HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());
        PassengerV2 passenger = cacheManager.syncFetchFromCache(
                        "keyPassenger", true, PassengerV2.class);
        boolean hasDefault = false;
        for (PassengerProfileV2 profile : passenger.profiles) {
            if (profile.status.isApproved() && profile.profileId == 22L) {
                hasDefault = true;
                break;
            }
        }
        return hasDefault;
    }
    /**
     * Repeats the profile gate, then shows the detecting state. Any previous call is cancelled so
     * only one request is in flight. The start time is stamped and the new call is enqueued.
     * Client creation may throw CredentialException, which activateTravel catches.
     */
    private void activateTravelNetwork() throws Exception {

        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.noDefaultProfile")) {
            if (!hasAdultProfile()) {
                showNoDefaultProfile();
                return;
            }
        }

        vHolder.showDetecting(true);
        if (validationCall != null) {
            validationCall.cancel();
            validationCall = null;
        }
        requestTime = System.currentTimeMillis();
        validationCall = RestClientV2.getClient(getBaseContext()).api.validation(validationRequestBody);
        ValidationCallback callback = new ValidationCallback();
        validationCall.enqueue(callback);
    }

    /**
     * Tagged DIALOG_NO_ADULT_PROFILE, so its positive button opens the profile screen through
     * onHODialogButtonClicked.
     */
    private void showNoDefaultProfile() {
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(getString(R.string.dialog_profile_required_title))
                .setMessage(R.string.dialog_profile_required_message)
                .setPositiveButton(R.string.dialog_profile_required_positive_button)
                .show(getSupportFragmentManager(), DIALOG_NO_ADULT_PROFILE);
    }

    /**
     * Launches the ZXing scanner through the portrait capture activity, with orientation unlocked,
     * camera id 0, a beep and a custom prompt. The result comes back under
     * REQUEST_CODE_GET_CODE_TRAVEL_BUS_FROM_QR_ACTION.
     */
    private void startActivityForQR() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(false);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setPrompt(getString(R.string.zxing_message_status));
        startActivityForResult(integrator.createScanIntent(), REQUEST_CODE_GET_CODE_TRAVEL_BUS_FROM_QR_ACTION);
    }

    /**
     * The button starts hidden. It becomes visible only when the cache holds validationSaveKey and
     * the first validation's validityTime is still in the future. For example, with validityTime
     * 10:00 and now 09:30, the button shows and an alarm is set for 10:01. At 10:01 the broadcast
     * re-runs this method, isAfter is false, and the button is hidden again.
     */
    private void checkReceiptAvailable() {
        vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
        if ( ! HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson())
                .isInCache("validationSaveKey", true)) {
            //not in cache
            vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
        }
        else {
            //in cache
            if (mValidations == null) {
                vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
            }
            else if (mValidations.get(0).validityTime != null
             && mValidations.get(0).validityTime.isAfter(ZonedDateTime.now())) {
                vHolder.detectorReceipt.setVisibility(View.VISIBLE);
                setAlarm(mValidations.get(0).validityTime.plusMinutes(1).toInstant().toEpochMilli());
            }
            else {
                vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
            }
        }

    }


    /**
     * Looks up a raw resource by the configured confirmation sound name; getIdentifier returns 0
     * when no raw resource has that name.
     */
    public void playEvmetecSound() {
        int soundResID = getResources()
                .getIdentifier(AppLaunchBase.getInstance(getBaseContext()).getSoundNameConfirm(), "raw",
                        getPackageName());
        try {
            HOAudio.playAudioRawRes(getResources(), soundResID);
        }
        catch (IOException e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * Consumes long presses only on the detector view, which is registered for them only in
     * verbose mode; other views return false.
     */
    @Override
    public boolean onLongClick(View view) {

        switch (view.getId()) {
            case R.id.detectorView:
                showVerboseDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the RTC clock, so the alarm does not wake the device; a pending alarm fires once the
     * device is next awake. The broadcast carries ACTION_CHECK_RECEIPT for ReceiptReceiver.
     */
    private void setAlarm(long mills) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CHECK_RECEIPT);
        PendingIntent alarmIntent = PendingIntent
                .getBroadcast(this, REQUEST_CODE_CHECK_RECEIPT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, mills, alarmIntent);

    }

    /**
     * Sends the global properties, and the validations when present, to the reporter service as
     * JSON, then shows the verbose dialog. A failure in the first send is only printed and does
     * not stop the rest.
     */
    private void showVerboseDialog() {

        Gson gson = RestClientV2.createGson();
        try {
            reporterSend(gson.toJson(GlobalActions.getProperties(getBaseContext())));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (mValidations != null) {

            reporterSend(gson.toJson(mValidations));
        }


        try {
            VerboseDialogFragment.newInstance(GlobalActions.getProperties(getBaseContext()))
                    .show(getSupportFragmentManager(), DIALOG_VERBOSE);
        }
        catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }

    }

    /**
     * The intent targets the reporter package explicitly. startService returns null when no
     * matching service is found, and the log records only whether a component was found.
     */
    private void reporterSend(String data) {
        final String PARAM_TEXT = "co.evmetec.reporter.extra.TEXT";
        final String ACTION_REPORT = "co.evmetec.reporter.action.REPORT";
        final String REPORTER_PACKAGE = "co.evmetec.reporter";
        Intent serviceIntent = new Intent(ACTION_REPORT);
        serviceIntent.setPackage(REPORTER_PACKAGE);
        serviceIntent.putExtra(PARAM_TEXT, data);
        ComponentName name = getBaseContext().startService(serviceIntent);
        Log.v(TAG, "reporterSend:ComponentName" + String.valueOf(name != null));
    }

    /**
     * The loader id and arguments are ignored; every call returns a new RideLoader.
     */
    @Override
    public Loader<RideLoader.RideLoaderResponse> onCreateLoader(int id, Bundle args) {
        return new RideLoader(getBaseContext());
    }

    /**
     * Loader data is used only when no validations are in memory yet, so values restored from the
     * bundle or received from a fresh response are never overwritten.
     */
    @Override
    public void onLoadFinished(Loader<RideLoader.RideLoaderResponse> loader, RideLoader.RideLoaderResponse response) {
        if (mValidations == null) {
            if (response.validationResponseBody != null) {
                mValidations = response.validationResponseBody.getData();
                checkReceiptAvailable();
            }
        }

        AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.onboarding");
    }

    @Override
    public void onLoaderReset(Loader<RideLoader.RideLoaderResponse> loader) {
    }


    private void askEnterPaymentMethod() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(DIALOG_ASK_PAYMENT_METHOD) != null){
            return;
        }
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setMessage(R.string.ride_dialog_message_ask_payment_method)
                .setPositiveButton(R.string.ride_dialog_positive_button_ask_payment_method)
                .setNegativeButton(R.string.all_action_dismiss)
                .show(getSupportFragmentManager(), DIALOG_ASK_PAYMENT_METHOD);
        HOPStorage.getInstance(getBaseContext()).setShow("shouldAskPayment", false);
    }

    /**
     * this method sends the one signal player id to the server once the subscription becomes active
     *
     * @param stateChanges observed state changes
     */
    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        if (!stateChanges.getFrom().getSubscribed()
                && stateChanges.getTo().getSubscribed()){
            PassengerV2 passenger = new PassengerV2();
            passenger.oneSignalPlayerId = stateChanges.getTo().getUserId();
            try {
                retrofit2.Call<ResponseBody> call = RestClientV2.getClient(getBaseContext()).api.updatePassenger(passenger);
                call.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
            }
            catch (CredentialException e) {
                e.printStackTrace();
            }
        }
        Log.i("Debug", "onOSSubscriptionChanged: " + stateChanges);
    }

    private void invalidateTicket() {
        if (mValidations != null) {
            mValidations = null;
            HOCacheManager.getInstance(this).removeFromCache("validationSaveKey");
        }
        checkReceiptAvailable();
    }

    /**
     * Runs only when the biboSdkInOutDetection feature is supported. The cache is read
     * asynchronously and the receipt check re-runs on success, even when the cached body is null.
     */
    private void loadValidationsFromCache() {
        if (!AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.biboSdkInOutDetection")) {
            return;
        }
        HOCacheManager.getInstance(this, RestClientV2.createGson())
                .fetchFromCache("validationSaveKey", true, ValidationResponseBodyV2.class,
                        new HOCacheManager.FetchCallback<ValidationResponseBodyV2>() {
                            @Override
                            public void onSuccess(ValidationResponseBodyV2 result) {
                                if (result != null) {
                                    mValidations = result.getData();
                                }
                                checkReceiptAvailable();
                            }

                            @Override
                            public void onCanceled() {
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        });
    }

    /**
     * Registered in onResume for ACTION_CHECK_RECEIPT, so the alarm from setAlarm makes it
     * re-check the receipt button.
     */
    class ReceiptReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkReceiptAvailable();
        }
    }

    /**
     * Looks up the screen's views once, installs the toolbar and drawer toggle, and starts in the
     * non-detecting state.
     */
    static class VHolder {
        final DetectorView detectorView;
        final View detectorReceipt;
        final View multiRideButton;
        final View evmeTecProgress;
        final TextView rideTitle;
        final View tapAgain;
        final Toolbar toolbar;
        final DrawerLayout drawer;
        final NavigationView navigationView;
        /**
         * Set by setMultiRide after construction; until then it is false, so the constructor's
         * showDetecting(false) leaves the multi-ride button alone.
         */
        private boolean supportMultiRide;
        private boolean detecting = false;

        VHolder(AppCompatActivity activity) {
            detectorView = activity.findViewById(R.id.detectorView);
            detectorReceipt = activity.findViewById(R.id.detectorreceipt);
            multiRideButton = activity.findViewById(R.id.evmeTecMultiTicketButton);
            evmeTecProgress = activity.findViewById(R.id.evmeTecProgress);
            rideTitle = activity.findViewById(R.id.ride_title);
            tapAgain = activity.findViewById(R.id.ride_tap_again);
            toolbar = activity.findViewById(R.id.toolbar);
            drawer = activity.findViewById(R.id.drawer_layout);
            navigationView = activity.findViewById(R.id.nav_view);
            activity.setSupportActionBar(toolbar);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    activity, drawer, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close
            );
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            // Only an activity that implements the navigation listener receives drawer item clicks
            // and has the home item checked.
            if (activity instanceof NavigationView.OnNavigationItemSelectedListener) {
                navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) activity);
                navigationView.setCheckedItem(R.id.nav_home);
            }
            showDetecting(false);
        }

        /**
         * Switches between the scanning and new-ride title, starts or stops the detector animation
         * and shows or hides the tap-again hint. The multi-ride button is hidden during detection
         * only when multi-ride is supported.
         */
        void showDetecting(boolean detecting) {
            this.detecting = detecting;
            if (detecting) {
                if (supportMultiRide) {
                    multiRideButton.setVisibility(View.INVISIBLE);
                }
                detectorView.startDetectionAnimation();
                rideTitle.setText(R.string.ride_scanning_beacons);
                tapAgain.setVisibility(View.VISIBLE);
            } else {
                if (supportMultiRide) {
                    multiRideButton.setVisibility(View.VISIBLE);
                }
                detectorView.stopDetectionAnimation();
                rideTitle.setText(R.string.ride_new_ride);
                tapAgain.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Unsupported multi-ride uses GONE, so the button takes no layout space; supported
         * multi-ride shows it.
         */
        void setMultiRide(boolean supportMultiRide) {
            this.supportMultiRide = supportMultiRide;
            if (supportMultiRide) {
                multiRideButton.setVisibility(View.VISIBLE);
            }
            else {
                multiRideButton.setVisibility(View.GONE);
            }
        }

        void setOnClickListeners(View.OnClickListener listener) {
            detectorView.setOnClickListener(listener);
            detectorReceipt.setOnClickListener(listener);
            multiRideButton.setOnClickListener(listener);
        }
    }

    /**
     * Retrofit delivers these callbacks on the Android main thread, so they can update views and
     * show dialogs directly. Both paths reset the detecting state first.
     */
    class ValidationCallback implements retrofit2.Callback<ValidationResponseBodyV2> {
        @Override
        public void onResponse(Call<ValidationResponseBodyV2> call,
                               Response<ValidationResponseBodyV2> response) {
            vHolder.showDetecting(false);
            if (response.isSuccessful()) {
                handleSuccessResponse(response);
            }
            else {
                //handle error codes
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    deAuth();
                }
                else {
                    // handle rest of the codes
                    GlobalActions
                            .handleOtherResponseErrors(ValidationRideActivity.this, response.errorBody(), DIALOG_ERROR);
                }

            }

        }

        @Override
        public void onFailure(Call<ValidationResponseBodyV2> call, Throwable t) {
            Log.v(TAG, "activateTravelNetwork", t);
            if (vHolder == null)
                return;
            vHolder.showDetecting(false);
            if (call.isCanceled()) {
                return;
            }
            new HODialogV2.Builder(ValidationRideActivity.this, R.style.HoDialogV2)
                    .setTitle(R.string.validation_error_title)
                    .setMessage(R.string.dialog_message_communication_error)
                    .setPositiveButton(R.string.validation_error_dismiss)
                    .show(getSupportFragmentManager(), DIALOG_ERROR);
            Log.v(TAG, "validationCall failure");
            FirebaseCrashlytics.getInstance().recordException(t);
        }

        /**
         * Checks the body in a fixed order. Result code 2 shows a dialog with the server's message
         * and joined errors, offering the store. Otherwise an auto-buy offer is stored and shown
         * for confirmation. Only after both does it handle the returned validations.
         */
        private void handleSuccessResponse(Response<ValidationResponseBodyV2> response) {
            if (response.body().getResultCode() == 2) {
                new HODialogV2.Builder(ValidationRideActivity.this, R.style.HoDialogV2)
                        .setTitle(response.body().getMessage())
                        .setMessage(Utils.implode(" ", "", response.body().getErrors()))
                        .setPositiveButton(R.string.ride_dialog_action_store)
                        .setNegativeButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_NO_ENOGTH_TICKETS);
                return;
            }

            if (response.body().getPayload() != null && response.body()
                    .getPayload().confirmAutoBuy != null) {
                confirmAutoBuy = response.body()
                        .getPayload().confirmAutoBuy;
                NumberFormat nf = NumberFormat.getCurrencyInstance(AppLaunchBase
                                                                           .getInstance(getBaseContext())
                                                                           .getTargetLocale());
                // totalCost is divided by 100 before currency formatting in the target locale, so
                // 1250 becomes 12.50.
                String totalCost = nf.format(confirmAutoBuy.totals.totalCost / (float) 100);
                new HODialogV2.Builder(ValidationRideActivity.this, R.style.HoDialogV2)
                        .setTitle(R.string.ride_dialog_title_ask_buy_confirm)
                        .setTabelTitle(getString(R.string.ride_dialog_message_ask_buy_confirm_format
                                , confirmAutoBuy.totals.totalAmount))
                        .putTableValues(getString(R.string.ride_dialog_ask_buy_confirm_table_key_qty)
                                , String.valueOf(confirmAutoBuy.totals.totalAmount))
                        .putTableValues(getString(R.string.ride_dialog_ask_buy_confirm_table_key_total_price)
                                , totalCost)
                        .setPositiveButton(R.string.ride_dialog_ask_buy_confirm_positive_button)
                        .setNegativeButton(R.string.ride_dialog_ask_buy_confirm_negative_button)
                        .setTimeout(60 * 1000L)
                        .show(getSupportFragmentManager(), DIALOG_ASK_CONFIRM);
                return;
            }

            Log.v(TAG, "validationCall response success");
            final ArrayList<ValidationV2> validations = response.body().getData();
            // An empty or null list ends here; the detecting state has already been reset in
            // onResponse.
            if (validations == null || validations.size() <= 0) {
                return;
            }
            mValidations = validations;
            vHolder.detectorReceipt.setEnabled(true);
            // The whole body is cached under validationSaveKey with the current time. Only after a
            // successful save are the receipt check re-run, the sound played and the boarding pass
            // opened. For timing, a request stamped at 1000 ms and saved at 3500 ms logs 2500 ms.
            HOCacheManager
                    .getInstance(getApplicationContext(), RestClientV2.createGson())
                    .AsyncPutInCache("validationSaveKey", Calendar.getInstance()
                            .getTime(), response.body(), new HOCacheManager.SaveCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                checkReceiptAvailable();
                                playEvmetecSound();
                                HOAnalyticManager
                                        .getInstance()
                                        .logEvent(getApplicationContext()
                                                , new HOAnalyticManager.ATravelEvent(
                                                        "bus"
                                                        , validations.get(0).vehicleID));
                                showReceipt();
                                long timedMils = System.currentTimeMillis() - requestTime;
                                HOAnalyticManager.ATimedEvent event =
                                        new HOAnalyticManager.ATimedEvent("Beacon Detection", timedMils);
                                HOAnalyticManager
                                        .getInstance()
                                        .logEvent(getApplicationContext(), event);
                            }
                            else {
                                Log.e(TAG, "fail to save receipt");
                            }
                        }
                    });
        }
    }
}
