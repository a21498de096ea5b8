package co.evmetec.hoponv2.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.barcodescanner.CaptureActivityPortrait;
import co.evmetec.beacon.BeaconMonitorBuilderV2;
import co.evmetec.beacon.HOBeaconMonitorV2;
import co.evmetec.beacon.EvmeTecBeacon;
import co.evmetec.beacon.OnBeaconListener;
import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.BarCodeDecoder;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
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
import co.evmetec.hoponv2.EvmeTecApiForStationsLocation;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.IntentManager2;
import co.evmetec.hoponv2.MultiDetectionObject;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.RideSettings;
import co.evmetec.hoponv2.adapters.DetectionSourceRecyclerAdapter;
import co.evmetec.hoponv2.database.StationsLocation;
import co.evmetec.hoponv2.fragments.AddPaymentDialogFragment;
import co.evmetec.hoponv2.loaders.RideLoader;
import co.evmetec.hoponv2.viewmodel.LoginViewModel;
import co.evmetec.hoponv2.viewmodel.PaymentMethodListViewModel;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.HOPStorage;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientForStationsLocation;
import co.evmetec.network2.v2.RestClientIV2;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.ValidationV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;
import co.evmetec.network2.v2.responses.HOErrorResponse;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;
import co.evmetec.signal360.BusDetectionManagerAbstract;
import co.evmetec.signal360.BusDetectionManagerSignal;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.threeten.bp.ZonedDateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity itself is the listener for its views, its dialogs, detection events, the loader,
 * push subscription changes, the add-payment dialog and the detection-source list, so every
 * callback below runs on this one instance and shares its fields.
 */
public class Ride extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        HODialogV2.HoDialogListener,
        View.OnClickListener, BusDetectionManagerAbstract.DetectionCallback, View.OnLongClickListener,
        LoaderManager.LoaderCallbacks<RideLoader.RideLoaderResponse>, OSSubscriptionObserver,
        AddPaymentDialogFragment.DialogListener,
        DetectionSourceRecyclerAdapter.DetectionSourceClickListener {

    /**
     * Key for the error message that comes back with a failed pin code step; onActivityResult
     * shows that message, or a general error title when the result has no data.
     */
    public static final String EXTRA_COMPLETE_VALIDATION_ERROR = "complete_validation_error";

    /**
     * Keys for the state written in onSaveInstanceState and read back in restoreInstanceState.
     */
    private static final String EXTRA_PARCEL_MULTI_DETECTION_OBJECT = "multiDetectionObject";
    private static final String EXTRA_PARCEL_CONFIRM_AUTO_BUY = "confirmAutoBuy";
    private static final String EXTRA_URL_TO_PIN_CODE = "urlToPinCode";

    private static final boolean mRequestingLocationUpdates = true;

    /**
     * setAlarm broadcasts this action; ReceiptReceiver is registered for it in onResume and
     * re-runs checkReceiptAvailable, so an expired receipt is hidden without user action.
     */
    private static final String ACTION_CHECK_RECEIPT = "co.evmetec.broadcast.CHECK_RECEIPT";
    /**
     * A fixed request code means the FLAG_CANCEL_CURRENT pending intent in setAlarm replaces the
     * previous one, so at most one receipt alarm is pending.
     */
    public static final int REQUEST_CODE_CHECK_RECEIPT = 505;

    /**
     * Tag of the detection-source selection dialog; getAdapterForDialog gives the source list
     * adapter only to a dialog with this tag.
     */
    private static final String SELECT_FERRY_TAG = "selectFerry";

    /**
     * Request codes must all differ, because onActivityResult routes each result by this value
     * alone.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 245;
    public static final int REQUEST_CODE_GET_CODE_TRAVEL_BUS_FROM_QR_ACTION = 284;
    public static final int REQUEST_CODE_GENERIC = 22;
    public static final int REQUEST_CODE_VEHICLES = 425;
    public static final int REQUEST_CODE_MULTI_TICKET = 324;
    public static final int REQUEST_CODE_COMPLETE_PURCHASE_TICKETS = 491;
    public static final int REQUEST_CODE_COMPLETE_VALIDATION = 467;

    public static final int REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_FERRY = 620;
    /**
     * Used as the request code when the Bluetooth settings screen is opened, not as a result code;
     * onActivityResult re-reads the adapter state under this case.
     */
    public static final int RESULT_CODE_BLUETOOTH = 770;
    public static final int REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_BUS_ZONE2 = 640;
    public static final int REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_BUS_ZONE3 = 650;
    public static final int REQUEST_CODE_CONFIRM_MULTI_PURCHASE_BUS_ZONE2 = 660;
    public static final int REQUEST_CODE_CONFIRM_MULTI_PURCHASE_BUS_ZONE3 = 670;

    /**
     * Dialog tags; onHODialogButtonClicked compares against them to decide what a button press on
     * each dialog does.
     */
    private static final String DIALOG_TAG_ASK_ADD_PAYMENT = "dialogAskAddPayment";
    private static final String DIALOG_VERBOSE = "dialogVerbose";
    private static final String DIALOG_ASK_PAYMENT_METHOD = "dialogPaymentMethod";
    private static final String DIALOG_ASK_CONFIRM = "dialogAskConfirm";
    private static final String DIALOG_PROFILE_CHANGED = "dialogProfileChange";
    private static final String DIALOG_NO_ADULT_PROFILE = "dialogNoAdultProfile";
    private static final String DIALOG_PAY_CONFIRMATION = "dialogPayConfirmation";
    private static final String DIALOG_NO_ENOGTH_TICKETS = "dialogNotEnogthTickets";
    private static final String DIALOG_ASK_QR_SCAN = "dialogAsQrScan";
    private static final String DIALOG_ASK_TRAVEL_SMS = "askTravelSms";
    private static final String DIALOG_ERROR = "errorDialog";
    private static final String DIALOG_COMPLETE_VALIDATION_FAILED = "dialogCompleteValidationFailed";
    private static final String SERVER_ERROR_TAG = "serverError";
    private static final String TAG = "Ride";
    private static final String TRACK_PATH = "Ride";
    private static final String TRACK_TITLE = "Main";

    /**
     * Stays null unless a beacon monitor is built in onCreate or setupBeInDetection, so every
     * start and stop call checks it first.
     */
    private HOBeaconMonitorV2 mBeaconMonitor;

    /**
     * Wraps the runtime permission requests; askNRun runs its callback once the request resolves,
     * and onRequestPermissionsResult must forward results to it.
     */
    private RidePermissions ridePermissions;

    /**
     * Collects detections from the beacon monitor (onBeaconListener) and the bus detection manager
     * (onBusDetected); activateTravelWhenReady waits on it, and onPause and cancelDetection cancel
     * it.
     */
    private DetectionP mDetection;

    private RideSettings rideSettings;

    /**
     * Loaded from HOPStorage under "shouldAskPayment" in onCreate and consulted by the payment
     * method observer.
     */
    private boolean shuoldShowPaymentMethodRequest;

    /**
     * The pending validation request, if any; every sender cancels and clears the previous call
     * before assigning a new one, and onSaveInstanceState, cancelDetection and onDestroy cancel it
     * too.
     */
    private Call<ValidationResponseBodyV2> validationCall;
    /**
     * Validations from the last success, from the loader, from the cache or from saved state;
     * checkReceiptAvailable reads its first item's validity time and showReceipt passes it to the
     * boarding pass screen.
     */
    private ArrayList<ValidationV2> mValidations;
    private ReceiptReceiver receiptReceiver;
    /**
     * The detection item that the last validation was built from; activateTravel sets it to null
     * when no source was detected.
     */
    private DetectionP.DetectionItem detection;

    private VHolder vHolder;
    private BroadcastReceiver biboEventReceiver;
    /**
     * Read by onBackPressed so a back press first hides the no-Bluetooth view before the drawer or
     * the activity handle it.
     */
    private boolean isNoBluetoothEnabledViewOn;
    /**
     * Pin code page URL from the last validation payload, kept across instance state.
     */
    private String urlToPinCode;

    /**
     * Besides saving state, cancels the pending validation and the detection so the instance being
     * replaced runs no network callback or detection wait after its state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_PARCEL_CONFIRM_AUTO_BUY, confirmAutoBuy);
        outState.putParcelable(EXTRA_PARCEL_MULTI_DETECTION_OBJECT, multiDetectionObject);

        if (validationCall != null) {
            validationCall.cancel();
            validationCall = null;
        }

        if (mValidations != null) {
            outState.putParcelableArrayList("parcelableArrayValidations", mValidations);
        }

        if(urlToPinCode != null) {
            outState.putString(EXTRA_URL_TO_PIN_CODE, urlToPinCode);
        }

        // cancelDetection also resets the detecting animation and labels.
        cancelDetection();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

        // Tapping the detector toggles detection, and vHolder.detecting tells which way; the three
        // receipt views all open the same boarding pass.
        int i = v.getId();
        if (i == R.id.detectorView) {
            if (vHolder.detecting) {
                cancelDetection();
            } else {
                startDetection();
            }
        } else if (i == R.id.detectorreceipt ||
                i == R.id.receipt_bus_zone2 ||
                i == R.id.receipt_bus_zone3) {
            showReceipt();
        } else if (i == R.id.evmeTecMultiTicketButton) {
            startActivityForResult(new Intent(getBaseContext(), MultipleTicketsFerry.class), REQUEST_CODE_MULTI_TICKET);
        } else if (i == R.id.action_bluetooth_settings) {
            Intent intentOpenBluetoothSettings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, RESULT_CODE_BLUETOOTH);
        } else if (i == R.id.skip_bluetooth_settings) {
            // Skipping Bluetooth goes to activateTravel(null), so the timeout behaviour in
            // rideSettings decides what happens instead of beacon detection.
            setNoBluetoothEnabledView(false);
            activeTravelNow();
        } else if (i == R.id.img_button_bus_zone2) {
            // Both zone buttons lose their listener so a second tap cannot start another station
            // selection; onResume attaches the listeners again when the user comes back.
            vHolder.imgViewZone2.setOnClickListener(null);
            vHolder.imgViewZone3.setOnClickListener(null);

            // The ride type is stored in the static field before the selection starts, because the
            // later result, confirmation and receipt steps read it from there rather than from the
            // intent.
            ValidationRequestBodyV2.selectedRideType = "Zone2";
            Intent intent = new Intent(Ride.this, BusBoardingStationSelection.class);
            intent.putExtra("rideType", ValidationRequestBodyV2.selectedRideType);

            // The coordinates are sent only when a fix exists; without one the extras are absent
            // and the selection screen gets no position.
            if (mLocation != null) {
                intent.putExtra("lat", mLocation.getLatitude());
                intent.putExtra("lon", mLocation.getLongitude());
            }

            startActivityForResult(intent, REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_BUS_ZONE2);
        } else if (i == R.id.img_button_bus_zone3) {
            vHolder.imgViewZone2.setOnClickListener(null);
            vHolder.imgViewZone3.setOnClickListener(null);

            ValidationRequestBodyV2.selectedRideType = "Zone3";
            Intent intent = new Intent(Ride.this, BusBoardingStationSelection.class);
            intent.putExtra("rideType", ValidationRequestBodyV2.selectedRideType);

            if (mLocation != null) {
                intent.putExtra("lat", mLocation.getLatitude());
                intent.putExtra("lon", mLocation.getLongitude());
            }

            startActivityForResult(intent, REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_BUS_ZONE3);
        }
    }

    /**
     * Stops waiting in mDetection, drops any pending validation and returns the UI to its idle
     * state; safe to call when nothing is running because each part is checked or idempotent at
     * the UI level.
     */
    private void cancelDetection() {

        if (mDetection != null) {
            mDetection.cancel();
        }

        if (validationCall != null) {
            validationCall.cancel();
            validationCall = null;
        }

        vHolder.showDetecting(false);
    }

    private void showReceipt() {
        // The boarding pass screen variant comes from the configured "boardingPassVersion"; the
        // intent carries mValidations as it is, which may be null.
        Intent intent = IntentManager2.createBoardingPassIntent(getBaseContext(), AppLaunchBase.getInstance(getBaseContext()).getVersion("co.evmetec.v2.boardingPassVersion"));
        intent.putExtra("parcelableArrayValidations", mValidations);
        startActivityForResult(intent, REQUEST_CODE_GENERIC);
    }


    /**
     * Order matters here: saved state is restored before the layout so the fields exist, vHolder
     * is built before anything calls showDetecting, and the location callback is set up before
     * onResume first requests updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OneSignal.addSubscriptionObserver(Ride.this);

        // A stored flag decides whether the payment method prompt may still appear.
        shuoldShowPaymentMethodRequest = HOPStorage.getInstance(getBaseContext()).shouldShow("shouldAskPayment");

        receiptReceiver = new ReceiptReceiver();

        rideSettings = new RideSettingsMaker(getBaseContext()).build();

        HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.PathEvent(TRACK_PATH, TRACK_TITLE));

        // On a fresh start only a new DetectionP is made; restoreInstanceState also makes one, so
        // mDetection is never carried over from a saved state.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else
            mDetection = new DetectionP();


        setContentView(R.layout.activity_hop_on);

        setTitle(R.string.title_activity_ride);


        vHolder = new VHolder(this);
        vHolder.setMultiRide(AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.multiride"));
        vHolder.setOnClickListeners(this);
        // The long press that opens the verbose report is attached only in verbose builds, so
        // onLongClick never fires otherwise.
        if (AppLaunchBase.getInstance(getBaseContext()).isVerbose()) {
            vHolder.detectorView.setOnLongClickListener(this);
        }

        String[] requiredPermissions;

        // When riding without beacons is supported only location is requested; otherwise
        // microphone permission is requested too, for audio-based detection.
        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.supportRideNoBeacon"))
            requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        else
            requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

        try {
            RidePermissions.Builder builder = new RidePermissions.Builder().setActivity(this)
                    .setRequestCode(REQUEST_CODE_PERMISSIONS);
            builder.setPermissions(requiredPermissions);
            ridePermissions = builder.build();
        } catch (InstantiationException e) {
            Log.v(TAG, "permissionAskNRun", e);
        }

        // Any build whose fingerprint contains "generic" always gets the base detection manager,
        // whatever the signal SDK flag says; other builds pick by that flag.
        if (Build.FINGERPRINT.contains("generic")) {
            busDetectionManager = new BusDetectionManagerAbstract(this, 0, true);
        } else {
            if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.signalSdkEnabled")) {
                busDetectionManager = new BusDetectionManagerSignal(this, 0, true);
            } else {
                busDetectionManager = new BusDetectionManagerAbstract(this, 0, true);
            }
        }

        // The detection manager is prepared here and then follows the activity lifecycle through
        // onStart, onActivityResume, onActivityPause, onStop and onDestroy.
        busDetectionManager.prepare(getBaseContext());

        // With in/out detection through the bibo SDK, a beacon monitor is built only when auto
        // check-in is off; otherwise a monitor is built and the Bluetooth state receiver is
        // registered, which is why onDestroy tolerates an unregistered receiver.
        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.biboSdkInOutDetection")) {
            if (!AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.biboSdkAutoCheckin")) {
                setupBeInDetection();
            }
        } else {
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mBeaconMonitor = BeaconMonitorBuilderV2.build("1f4fb808-e87a-4e0f-8d01-bd9fc717d112", new OnBeaconListener() {
                @Override
                public void beaconFound(EvmeTecBeacon beacon) {
                    long code = beacon.code;
                    // Every beacon sighting is passed on with source type 4 and the beacon's
                    // distance, so mDetection can rank sightings by distance.
                    mDetection.updateDetection(code, 4, beacon.distance);
                }
            });
        }

        // The Crashlytics user id and the loader share one try block, so if reading the user
        // identifier throws, the loader is not started and cached validations come only from
        // loadValidationsFromCache.
        try {
            String userIdentifier = SecureStorageV2.getInstance(getBaseContext()).getUserIdentifier();
            FirebaseCrashlytics.getInstance().setUserId(userIdentifier);
            getLoaderManager().initLoader(0, null, this);
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }

        LoginViewModel loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        subscribeToLogin(loginViewModel);

        subscribePaymentUi();

        detectionSourceRecyclerAdapter = new DetectionSourceRecyclerAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.detectionSourceRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(detectionSourceRecyclerAdapter);
        // Requests the permissions up front and ignores the outcome; startDetection asks again
        // through askNRun before it acts.
        ridePermissions.askNRun(granted -> {});

        setupLocationCallback();
        loadLubeckStations();
    }

    /**
     * Starts as an empty list and is replaced only by a successful download, so until then
     * startDetection's GPS step matches no station.
     */
    public List<StationsLocation> stations;

    /**
     * Downloads station positions once per creation; on success the list feeds both the GPS match
     * in startDetection and rideSettings' auto detection sources used by the source picker. On
     * failure the empty list stays and only a log line is written.
     */
    private void loadLubeckStations(){
        stations = new ArrayList<>();

        RestClientForStationsLocation.getClientForStationsInstance()
                .create(EvmeTecApiForStationsLocation.class)
                .getStationsLocation()
                .enqueue(new Callback<List<StationsLocation>>() {
                    @Override
                    public void onResponse(Call<List<StationsLocation>> call, Response<List<StationsLocation>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            stations = response.body();
                            rideSettings.setAutoDetectionSources(stations);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<StationsLocation>> call, Throwable t) {
                        Log.v(TAG, "Lubeck getStationsLocation failure");

                    }
                });
    }

    /**
     * A null default adapter means the device has no Bluetooth hardware; startDetection then skips
     * beacon detection and goes to activateTravel(null).
     */
    private boolean isBluetoothOnDevice() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    private boolean isBluetoothOn(){
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Swaps the app bar holder for the no-Bluetooth holder or back, and records the state for
     * onBackPressed.
     */
    public void setNoBluetoothEnabledView(boolean show){
        if(show){
            isNoBluetoothEnabledViewOn = true;
            isNoBluetoothEnabledViewOn = true;
            vHolder.noBluetooth.setVisibility(View.VISIBLE);
            vHolder.appBarEvmeTec.setVisibility(View.GONE);
        } else {
            isNoBluetoothEnabledViewOn = false;
            vHolder.noBluetooth.setVisibility(View.GONE);
            vHolder.appBarEvmeTec.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for high accuracy fixes about every 5 seconds, and at most every 2 seconds when fixes
     * are available sooner; only the latest fix is kept in mLocation.
     */
    private void setupLocationCallback(){
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCalback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result leaves mLocation unchanged, so the previous fix stays in use.
                if (locationResult == null) {
                    return;
                }
                mLocation = locationResult.getLastLocation();
                Log.v(TAG, "onLocationResult:" + mLocation.toString());
            }
        };
    }

    private void subscribePaymentUi() {
        PaymentMethodListViewModel paymentMethodsModel = ViewModelProviders.of(this).get(PaymentMethodListViewModel.class);

        paymentMethodsModel.getPaymentMethods().observe(this, paymentMethods -> {
            if (paymentMethods != null && !AppLaunchBase.getInstance(getBaseContext())
                    .isSupported("co.evmetec.v2.support.onboarding") && shuoldShowPaymentMethodRequest) {
                paymentMethods.size();
            }
        });
    }


    /**
     * When the repository reports that a login is needed, deAuth runs; deAuth sets the flag back
     * to false first, so the observer does not fire again for the same request.
     */
    private void subscribeToLogin(LoginViewModel loginViewModel){

        LiveData<Boolean> shouldLogin = loginViewModel.getShouldLogin();

        shouldLogin.observe(this, aBoolean -> {
            if (aBoolean != null && aBoolean)
                deAuth();
        });
    }

    /**
     * Restores confirmAutoBuy, the multi ticket selection, validations and the pin code URL;
     * detection always starts over with a new DetectionP.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        confirmAutoBuy = savedInstanceState.getParcelable(EXTRA_PARCEL_CONFIRM_AUTO_BUY);
        multiDetectionObject = savedInstanceState.getParcelable(EXTRA_PARCEL_MULTI_DETECTION_OBJECT);
        mValidations = savedInstanceState.getParcelableArrayList("parcelableArrayValidations");
        urlToPinCode = savedInstanceState.getString(EXTRA_URL_TO_PIN_CODE);

        mDetection = new DetectionP();
    }

    /**
     * Back press closes one thing at a time in this priority: a running detection, then the
     * no-Bluetooth view, then the open drawer; only when none applies does the activity handle it.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (vHolder.detecting) {
            cancelDetection();
        } else if (isNoBluetoothEnabledViewOn) {
            setNoBluetoothEnabledView(false);
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Logout returns before the drawer is closed, leaving the drawer open behind the logout
        // alert; every other item navigates and then closes it.
        if (item.getItemId() == R.id.nav_logout) {
            HONavigationHelper.logoutAlert(this);
            return true;
        } else
            doNavigationAction(item.getItemId());

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // RidePermissions must see the result so the pending askNRun callback can run.
        ridePermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void startProfileActivity() {
        Intent intent = new Intent(this, MyProfile.class);
        startActivityForResult(intent, REQUEST_CODE_GENERIC);

    }


    @Override
    public void onHODialogButtonClicked(String tag, int key) {

        // Each dialog acts only when key is 1, the value these dialogs use for their positive
        // button here; other keys and tags, such as error, SMS and source dialogs, do nothing in
        // this method.
        if (tag.equals(DIALOG_NO_ENOGTH_TICKETS) && key == 1)
            startActivityForStore();

        if (tag.equals(DIALOG_ASK_QR_SCAN) && key == 1)
            startActivityForQR();

        if (tag.equals(DIALOG_PROFILE_CHANGED) && key == 1)
            startProfileActivity();

        if (tag.equals(DIALOG_ASK_PAYMENT_METHOD) && key == 1)
            startActivityForPaymentMethods();

        if (tag.equals(DIALOG_ASK_CONFIRM) && key == 1)
            activateTravelFromCache();

        if (tag.equals(DIALOG_NO_ADULT_PROFILE) && key == 1)
            startProfileActivity();

    }


    public void startActivityForPaymentMethods() {
        Intent i = IntentManager2.createAddPaymentMethodIntent(getBaseContext(), AppLaunchBase.getInstance(getBaseContext()).getVersion("co.evmetec.v2.paymentMethodVersion"));
        startActivity(i);
    }


    /**
     * Completes a purchase the user confirmed: the cacheId from confirmAutoBuy is sent to the
     * validation endpoint for "ferry" and to the bus endpoint for any other ride type. Nothing is
     * sent when confirmAutoBuy is null. A credential failure while building the client shows a
     * communication error dialog instead.
     */
    private synchronized void activateTravelFromCache() {
        if ("ferry".equals(ValidationRequestBodyV2.selectedRideType)) {
            if (confirmAutoBuy != null) {

                ValidationRequestBodyV2 bodyV2 = new ValidationRequestBodyV2(confirmAutoBuy.cacheId);
                try {

                    if (validationCall != null) {
                        validationCall.cancel();
                        validationCall = null;
                    }

                    validationCall = RestClientV2.getClient(getBaseContext()).api.validation(bodyV2);
                    validationCall.enqueue(new ValidationCallback());
                } catch (CredentialException e) {
                    e.printStackTrace();
                    new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                            .setTitle(R.string.validation_error_title)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.validation_error_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR);
                }
            }
        } else {
            if (confirmAutoBuy != null) {

                ValidationRequestBodyV2 bodyV2 = new ValidationRequestBodyV2(confirmAutoBuy.cacheId);
                try {

                    if (validationCall != null) {
                        validationCall.cancel();
                        validationCall = null;
                    }

                    validationCall = RestClientV2.getClient(getBaseContext()).api.busValidation(bodyV2);
                    validationCall.enqueue(new ValidationCallback());
                } catch (CredentialException e) {
                    e.printStackTrace();
                    new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                            .setTitle(R.string.validation_error_title)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.validation_error_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR);
                }
            }
        }
    }

    /**
     * Runs after askNRun resolves. If the list passed back contains neither location nor audio,
     * the ride starts without a source only when riding without beacons is supported, and
     * otherwise nothing happens. Otherwise a nearby station wins first, then beacon and bus
     * detection, and without Bluetooth hardware the timeout behaviour.
     */
    private synchronized void startDetection() {

        ridePermissions.askNRun(permissions -> {

            if (!permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !permissions.contains(Manifest.permission.RECORD_AUDIO)) {

                if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.supportRideNoBeacon")) {
                    activeTravelNow();
                }

            } else {

                // Cleared on each attempt so a station matched by an earlier attempt is not
                // reused.
                currentStation = null;

                for (StationsLocation station : stations){
                    Log.v(TAG, station.getName());

                    Log.v(TAG, "getLatitude: " + station.getLatitude());
                    Log.v(TAG, "getLongitude: " + station.getLongitude());

                    // With a multi ticket selection that includes a vehicle, stations that do not
                    // support boarding with a vehicle are never matched.
                    if (multiDetectionObject != null) {
                        if (multiDetectionObject.hasVehicle() && !station.isSupportVehicle()) {
                            Log.v(TAG, String.format("skipping station %s - does not support boarding with vehicle", station.getName()));
                            continue;
                        }
                    }

                    Location circularLocation = new Location("");
                    circularLocation.setLatitude(station.getLatitude());
                    circularLocation.setLongitude(station.getLongitude());

                    if( mLocation != null){
                        // Location.distanceTo returns metres; for example a fix 30 m from a
                        // station matches it, a fix 60 m away does not, and the first station in
                        // list order under 50 m wins.
                        currentDistance = mLocation.distanceTo(circularLocation);

                        if (currentDistance < 50){
                            currentStation = station;
                            // A GPS match becomes a detection item with source type 6 and goes
                            // straight to validation; the return leaves the permission callback,
                            // so beacon detection is not started.
                            detection = new DetectionP.DetectionItem(currentStation.getCode(),
                                    6,
                                    0L,
                                    0D);
                            setValidationRequestBody(detection);
                            return;
                        }
                    }
                }

                if(!isBluetoothOnDevice()){
                    activeTravelNow();
                } else {
                    // The wait on mDetection is set up before the detection manager and beacon
                    // monitor are started, so items they report go to that wait.
                    if(isBluetoothOn()){
                        activateTravelWhenReady();
                        busDetectionManager.startDetection();
                        if (mBeaconMonitor != null)
                            mBeaconMonitor.start();
                    } else {
                        //Show the no-bluetooth view and wait for the user to turn BT on
                        setNoBluetoothEnabledView(true);
                    }
                }

            }
        });
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialog) {
        // The adapter keeps the dialog so it can act on the dialog when a source is picked; any
        // other dialog gets null.
        if(SELECT_FERRY_TAG.equals(dialog.getTag())){
            detectionSourceRecyclerAdapter.setDialogFragment(dialog);
            return detectionSourceRecyclerAdapter;
        } else
            return null;
    }

    /**
     * Opens the ZXing scanner with the portrait capture activity on camera 0 with a beep; the
     * scanned text comes back in onActivityResult under the QR request code as the "SCAN_RESULT"
     * extra.
     */
    private void startActivityForQR() {

        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setPrompt(getString(R.string.zxing_message_status));
        Intent scanIntent = intentIntegrator.createScanIntent();
        startActivityForResult(scanIntent, REQUEST_CODE_GET_CODE_TRAVEL_BUS_FROM_QR_ACTION);


    }

    public void startActivityForStore() {

        // When a default profile is not provided, the store is opened only for users with an
        // approved adult profile; otherwise the profile-required dialog is shown instead.
        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.noDefaultProfile") && !hasAdultProfile()) {
            showNoDefaultProfile();
            return;
        }


        Intent i = IntentManager2.createStoreIntent(getBaseContext(), AppLaunchBase.getInstance(getBaseContext()).getVersion("co.evmetec.v2.storeVersion"));
        startActivityForResult(i, REQUEST_CODE_GENERIC);

    }

    /**
     * Logs the user out: resets the repository's login flag, clears secure storage, local data and
     * HOPStorage, then closes this screen and opens Splash. A credential error while clearing
     * secure storage is logged and the remaining steps still run.
     */
    public synchronized void deAuth() {

        EvmeTecApp app3 = (EvmeTecApp) getApplication();
        app3.getRepository().setShouldLogin(false);

        FirebaseCrashlytics.getInstance().log("deAuth");
        Log.i(TAG, "deAuth");

        try {
            SecureStorageV2.getInstance(getBaseContext()).clearData();
        } catch (CredentialException e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
        LocalData.clearData(getBaseContext());
        HOPStorage.getInstance(getBaseContext()).clearData();

        Intent i = new Intent(getBaseContext(), Splash.class);
        finish();
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Beacons start only when location is granted, or on Android versions before 6.0, which
        // grant it at install time.
        if ((ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < 23) {
            if (mBeaconMonitor != null)
                mBeaconMonitor.start();
        }

        // Shows the source picker that activateTravel deferred because the activity was not
        // resumed when detection ended.
        if (shouldShowFerrysInOnresume) {
            shouldShowFerrysInOnresume = false;
            HODialogV2.Builder builder = new HODialogV2.Builder(this, R.style.HoDialogV2)
                    .setTitle(R.string.lubeck_detection_source_alert_title);
            builder.show(getSupportFragmentManager(), SELECT_FERRY_TAG);
        }

        IntentFilter intentFilter = new IntentFilter(ACTION_CHECK_RECEIPT);
        // Registered here and unregistered in onPause, so the receipt alarm only refreshes the
        // screen while it is in the foreground.
        registerReceiver(receiptReceiver, intentFilter);

        busDetectionManager.onActivityResume(this);

        // The receipt state is recomputed on every resume because the validity time may have
        // passed while the screen was away.
        checkReceiptAvailable();
        // Cached validations are loaded only when none are in memory, so a fresher value from a
        // response or saved state is kept.
        if (mValidations == null) {
            loadValidationsFromCache();
        }

        startLocationUpdates();

        // Reattaches the zone button listeners that onClick removed when a selection screen was
        // opened.
        vHolder.imgViewZone2.setOnClickListener(this);
        vHolder.imgViewZone3.setOnClickListener(this);

    }

    /**
     * Item ids with no navigation intent are ignored.
     */
    public void doNavigationAction(int item_id) {
        Intent i = HONavigationHelper.getNavigationIntent(getBaseContext(), item_id);
        if (i != null)
            startActivityForResult(i, REQUEST_CODE_GENERIC);
    }

    //LOCATION STARTS
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCalback;


    /**
     * Latest GPS fix, or null until the first one arrives; read by the station match, the zone
     * intents and setValidationRequestBody.
     */
    Location mLocation;

    /**
     * Without location permission no updates are requested, and mLocation stays as it was.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCalback,
                null /* Looper */);
    }

    //LOCATION ENDS

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Deauthentication and navigation result codes are handled for any request code before the
        // switch, so they work for every screen this activity starts.
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, String.format(Locale.ENGLISH, "onActivityResult:requestCode:%d-resultCode:%d", requestCode, resultCode));

        if (vHolder.navigationView != null)
            vHolder.navigationView.setCheckedItem(R.id.nav_home);

        if (resultCode == Extras.RESULT_CODE_DEAUTHNTICATION) {
            deAuth();
        } else if (resultCode == Extras.RESULT_CODE_NAV) {
            doNavigationAction(data.getIntExtra(Extras.EXTRA_NAV_ITEM_ID, 0));
        }

        switch (requestCode) {
            // The settings screen's result code says nothing about the adapter, so its state is
            // read again to decide whether the no-Bluetooth view stays.
            case RESULT_CODE_BLUETOOTH:
                if(isBluetoothOn()){
                    setNoBluetoothEnabledView(false);
                } else {
                    setNoBluetoothEnabledView(true);
                }
                break;
            // A confirmed multi purchase for a zone re-sets the ride type and completes through
            // activateTravelFromCache, which sends the cached purchase to the bus endpoint.
            case REQUEST_CODE_CONFIRM_MULTI_PURCHASE_BUS_ZONE3:
                if (resultCode == RESULT_OK) {

                    ValidationRequestBodyV2.selectedRideType = "Zone3";

                    activateTravelFromCache();
                }
                break;
            case REQUEST_CODE_CONFIRM_MULTI_PURCHASE_BUS_ZONE2:
                if (resultCode == RESULT_OK) {
                    ValidationRequestBodyV2.selectedRideType = "Zone2";

                    activateTravelFromCache();
                }
                break;
            // The station selection returns the chosen stop, and the zone name itself is passed as
            // the code of the bus validation request.
            case REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_BUS_ZONE3:
                if (resultCode == RESULT_OK) {

                    String busStopCode = data.getStringExtra("busStopCode");
                    ValidationRequestBodyV2.selectedRideType = "Zone3";
                    setValidationRequestBodyBus("Zone3", busStopCode);
                }
                break;
            case REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_BUS_ZONE2:
                if (resultCode == RESULT_OK) {

                    String busStopCode = data.getStringExtra("busStopCode");
                    ValidationRequestBodyV2.selectedRideType = "Zone2";
                    setValidationRequestBodyBus("Zone2", busStopCode);
                }
                break;
            // The multi ticket choice is stored and detection restarts; setValidationRequestBody
            // applies the stored choice to the next request and then clears it.
            case REQUEST_CODE_MULTI_TICKET:
                if (resultCode == RESULT_OK) {

                    multiDetectionObject = data.getParcelableExtra("multiTickets");

                    data.getStringExtra("busStopCode");
                    startDetection();
                }
                break;
            // A confirmed ferry purchase completes through the validation endpoint with the cached
            // purchase id.
            case REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_FERRY:
                if (resultCode == RESULT_OK) {
                    ValidationRequestBodyV2.selectedRideType = "ferry";
                    activateTravelFromCache();
                }
                break;
            // The vehicle code decoded from the scanned text becomes a detection item with source
            // type 3; a decode failure is only logged, and no dialog is shown.
            case REQUEST_CODE_GET_CODE_TRAVEL_BUS_FROM_QR_ACTION:
                if (resultCode == RESULT_OK) {
                    try {
                        String barcode = getBarcodeActivityResult(resultCode, data);
                        BarCodeDecoder barCodeDecoder = new BarCodeDecoder();
                        long vehicleCode = barCodeDecoder.extractVehicleCode(barcode);
                        DetectionP.DetectionItem detectionItem = new DetectionP.DetectionItem(vehicleCode, 3, 0, 0.0);
                        activateTravel(detectionItem);
                    } catch (BarCodeDecoder.BarCodeDecoderException e) {
                        e.printStackTrace();
                        HOCrashManager.getInstance().logException(e);
                    }
                }
                break;
            // A successful pin code step finishes the validation on the server; any other result
            // shows the returned error, or a general title when no data came back.
            case REQUEST_CODE_COMPLETE_VALIDATION:
                if(resultCode == RESULT_OK){
                    completeValidationAfterPinCode();
                } else {
                    String error;
                    if (data != null) {
                        error = data.getStringExtra(EXTRA_COMPLETE_VALIDATION_ERROR);
                    } else {
                        error = getString(R.string.general_error_alert_title);
                    }
                    HODialogV2.Builder dialogCompleteValidationFailed = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                            .setMessage(error)
                            .setPositiveButton(R.string.action_approve);
                    dialogCompleteValidationFailed.show(getSupportFragmentManager(), DIALOG_COMPLETE_VALIDATION_FAILED);
                }
                break;
        }
    }

    /**
     * Finishes a validation after the pin code page; the call is not stored in validationCall, so
     * cancelDetection and onDestroy do not cancel it, and the vHolder check skips the response
     * once the activity is destroyed. Responses go through the same routing as ValidationCallback:
     * success, 401 logout, 500 server error, or a parsed error body.
     */
    private void completeValidationAfterPinCode(){
        try {
            Call<ValidationResponseBodyV2> completeValidation = RestClientV2.getClient(getBaseContext()).api.completeValidationAfterPinCode();
            completeValidation.enqueue(new Callback<ValidationResponseBodyV2>() {
                @Override
                public void onResponse(Call<ValidationResponseBodyV2> call, Response<ValidationResponseBodyV2> response) {
                    if (vHolder == null)
                        return;

                    if (response.isSuccessful()) {
                        handleSuccessResponse(response);
                    } else if (response.code() == 401) {
                        deAuth();
                    } else if (response.code() == 500) {
                        HODialogV2.Builder serverError = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                                .setTitle(R.string.unknown_server_error);
                        serverError.show(getSupportFragmentManager(), SERVER_ERROR_TAG);
                    } else {
                        try {

                            // A missing or non-default payment method asks the user to add one;
                            // other parsed errors go to GlobalActions, and a body that fails to
                            // parse is only printed.
                            HOErrorResponse hoErrorResponse = (HOErrorResponse) RestClientIV2.getClient(getBaseContext()).getError(response.errorBody(), HOErrorResponse.class);

                            if (hoErrorResponse.isPaymentNoExistOrNoDefault()) {

                                AddPaymentDialogFragment dialog = new AddPaymentDialogFragment();
                                dialog.show(getSupportFragmentManager(), DIALOG_TAG_ASK_ADD_PAYMENT);
                            } else {
                                GlobalActions.handleOtherResponseErrors(Ride.this, hoErrorResponse, DIALOG_ERROR);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ValidationResponseBodyV2> call, Throwable t) {
                    // Network failures offer SMS validation when that is supported, otherwise a
                    // communication error is shown and recorded in Crashlytics.
                    if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.sms_validation")) {
                        askTravelSms();
                    } else {
                        HODialogV2.Builder builder = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                                .setTitle(R.string.validation_error_title)
                                .setMessage(R.string.dialog_message_communication_error)
                                .setPositiveButton(R.string.validation_error_dismiss);
                        builder.show(getSupportFragmentManager(), DIALOG_ERROR);
                        Log.v(TAG, "validationCall failure");
                        FirebaseCrashlytics.getInstance().recordException(t);
                    }
                }
            });
        } catch (CredentialException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the scanned text only for RESULT_OK, null otherwise.
     */
    private String getBarcodeActivityResult(int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");

            return contents;
        }

        return null;
    }

    /**
     * Mirrors onResume: the receipt receiver, detection wait, beacon monitor, optional bibo
     * receiver and location updates all stop while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(receiptReceiver);

        busDetectionManager.onActivityPause(this);

        mDetection.cancel();

        if (mBeaconMonitor != null) {
            mBeaconMonitor.stop();
        }

        if (biboEventReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(biboEventReceiver);

        stopLocationUpdates();
    }

    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCalback);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The detection manager's start and stop follow the activity's visible lifetime; onStop
        // stops any detection it is running.
        busDetectionManager.onStart(getBaseContext());

    }

    @Override
    protected void onStop() {
        super.onStop();

        busDetectionManager.stopDetection();
    }

    /**
     * Setting vHolder to null marks the activity as destroyed; callbacks that check it skip their
     * UI work after that point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (validationCall != null)
            validationCall.cancel();

        busDetectionManager.onDestroy();
        OneSignal.removeSubscriptionObserver(Ride.this);
        vHolder = null;

        if(bluetoothReceiver != null) {
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                // not registered when beacon detection runs through the bibo SDK
            }
        }
    }


    /**
     * Detections from the manager carry no distance, so 0 is passed.
     */
    @Override
    public void onBusDetected(long code, int beaconType) {
        mDetection.updateDetection(code, beaconType, 0);
    }

    /**
     * Receives the receipt alarm broadcast and re-runs the visibility check.
     */
    class ReceiptReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkReceiptAvailable();
        }
    }

    /**
     * Shows the detecting state and waits for mDetection; a null result means nothing was found
     * and the timeout behaviour takes over, otherwise the time to detection is logged and the
     * first item, in the order mDetection returns, is validated.
     */
    private void activateTravelWhenReady() {

        vHolder.showDetecting(true);

        final long detectStartAt = System.currentTimeMillis();
        mDetection.waitForDetection(detectionItems -> {
            if (detectionItems == null) {
                activateTravel(null);
                return;
            }

            long time = System.currentTimeMillis() - detectStartAt;
            HOAnalyticManager.ATimedEvent aTimedEvent = new HOAnalyticManager.ATimedEvent("Detection To Travel", time);
            HOAnalyticManager.getInstance().logEvent(getApplicationContext(), aTimedEvent);

            for (DetectionP.DetectionItem detectionItem : detectionItems) {
                Log.v(TAG, String.format("detectionItem:distance %f --- code %d --- timeStamp %d", detectionItem.distance, detectionItem.code, detectionItem.timeStamp));
            }

            activateTravel(detectionItems.get(0));
        });

    }

    private void activeTravelNow() {
        activateTravel(null);
    }

    /**
     * With a detected item the request is built straight away. With none, the timeout behaviour
     * decides: 4 fills the source picker (only car-capable sources when the multi ticket has a
     * vehicle) and shows it, 2 validates with the configured code and type, 1 offers a QR scan,
     * and any other value leaves the screen idle.
     */
    private synchronized void activateTravel(DetectionP.DetectionItem detectionItem) {

        vHolder.showDetecting(false);

        this.detection = detectionItem;

        if (detectionItem == null) {
            if (rideSettings.getTimeOutBehaivor() == 4) {

                if(multiDetectionObject != null && multiDetectionObject.hasVehicle()){
                    detectionSourceRecyclerAdapter.setAutoDetectionSources(rideSettings.getAutoDetectionSourcesWithCarSupport());
                } else {
                    detectionSourceRecyclerAdapter.setAutoDetectionSources(rideSettings.autoDetectionSources);
                }

                // Fragment transactions need a resumed activity, so otherwise the picker is
                // deferred to onResume through shouldShowFerrysInOnresume.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    HODialogV2.Builder builder = new HODialogV2.Builder(this, R.style.HoDialogV2)
                            .setTitle(R.string.lubeck_detection_source_alert_title);
                    builder.show(getSupportFragmentManager(), SELECT_FERRY_TAG);
                } else {
                    shouldShowFerrysInOnresume = true;
                }

            } else if (rideSettings.getTimeOutBehaivor() == 2) {
                setValidationRequestBody(new DetectionP.DetectionItem(rideSettings.detectionCode, rideSettings.detectionType, 0, 0.0));
            } else if (rideSettings.timeOutBehaivor == 1) {
                HODialogV2.Builder builder = new HODialogV2.Builder(this, R.style.HoDialogV2)
                        .setMessage(R.string.travel_beacon_not_detected_scan_qr)
                        .setPositiveButton(R.string.alert_positive_scan);
                builder.show(getSupportFragmentManager(), DIALOG_ASK_QR_SCAN);
            }
        } else {
            setValidationRequestBody(detectionItem);
        }
    }

    /**
     * The last request built; the build methods fill it and the network methods send it.
     */
    private ValidationRequestBodyV2 validationRequestBody;

    /**
     * Builds a validation for a detected source, adding the last fix when there is one. A pending
     * multi ticket selection sets profiles, entities, self activation and bike count and is then
     * cleared, so the next ride is a single ride again; auto_buy follows the multi ride or single
     * ride flag.
     */
    private void setValidationRequestBody(DetectionP.DetectionItem detectionItem) {
        validationRequestBody = new ValidationRequestBodyV2(detectionItem.code, detectionItem.sourceType);

        if (mLocation != null) validationRequestBody.setLocation(mLocation.getLatitude(), mLocation.getLongitude());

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

        // Failures are logged, the detecting state is reset and a general error dialog is shown.
        try {
            activateTravelNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
            vHolder.showDetecting(false);
            HODialogV2.Builder errorDialog = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                    .setMessage(R.string.general_error_alert_title)
                    .setPositiveButton(R.string.action_approve);
            errorDialog.show(getSupportFragmentManager(), DIALOG_ERROR);
        }
    }

    /**
     * Bus zone variant: the code is the zone name, with the chosen stop and the current ride type.
     * No location or bike count is added, and failures are only logged, with no dialog as in the
     * ferry path.
     */
    private void setValidationRequestBodyBus(String code, String busStopCode) {
        validationRequestBody = new ValidationRequestBodyV2(code, busStopCode, ValidationRequestBodyV2.selectedRideType);

        if (multiDetectionObject != null) {

            validationRequestBody.auto_buy = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.multiRideAutoBuy");

            validationRequestBody.setBoardingProfiles(multiDetectionObject.boardingProfiles);
            validationRequestBody.setBoardingEntities(multiDetectionObject.boardingEntities);
            validationRequestBody.setActivateSelf(multiDetectionObject.activateSelf);

            multiDetectionObject = null;

        } else {
            validationRequestBody.auto_buy = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.singleRideAutoBuy");
        }

        try {
            activateTravelNetworkBus();
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    private boolean HasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        Log.v(TAG, "isConnected:" + isConnected);
        return isConnected;
    }

    private void askTravelSms() {
        HODialogV2.Builder builder = new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.ride_dialog_title_ask_travel_sms)
                .setMessage(R.string.ride_dialog_message_ask_travel_sms)
                .setPositiveButton(R.string.ride_dialog_positive_button_ask_travel_sms)
                .setNegativeButton(R.string.ride_dialog_negative_button_ask_travel_sms);
        builder.show(getSupportFragmentManager(), DIALOG_ASK_TRAVEL_SMS);
    }

    /**
     * Set just before a validation is sent; the cache save callback subtracts it to log how long
     * the request took.
     */
    private long requestTime;

    /**
     * Station matched by the last GPS check, or null.
     */
    private StationsLocation currentStation;

    /**
     * Called by AddPaymentDialogFragment; opens the configured payment method screen.
     */
    @Override
    public void onAddPaymentMethod() {
        Intent i = IntentManager2.createAddPaymentMethodIntent(getBaseContext(), AppLaunchBase.getInstance(getBaseContext()).getVersion("co.evmetec.v2.paymentMethodVersion"));
        startActivity(i);
    }

    /**
     * Called when a source is picked in the selection dialog; it is validated with its own code
     * and type, and null picks are ignored.
     */
    @Override
    public void OnDetectionSourceClicked(RideSettings.AutoDetectionSource item) {
        if (item != null) {
            detection = new DetectionP.DetectionItem(
                    item.detectionCode,
                    item.detectionType,
                    0,
                    0.0);
            setValidationRequestBody(detection);
        }
    }

    /**
     * Distance in metres to the last station checked.
     */
    private float currentDistance;

    /**
     * Shared response handler for the validation and bus validation calls.
     */
    class ValidationCallback implements Callback<ValidationResponseBodyV2> {
        @Override
        public void onResponse(Call<ValidationResponseBodyV2> call, Response<ValidationResponseBodyV2> response) {
            // Unlike onFailure and the pin code callback, this handler uses vHolder without
            // checking it, so it relies on the call having been cancelled in onDestroy.
            vHolder.showDetecting(false);

            if (response.isSuccessful()) {
                handleSuccessResponse(response);
            } else if (response.code() == 401) {
                deAuth();
            } else if (response.code() == 500) {
                HODialogV2.Builder serverError = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                        .setTitle(R.string.unknown_server_error);
                serverError.show(getSupportFragmentManager(), SERVER_ERROR_TAG);
            } else {
                try {

                    // Non-401, non-500 errors are parsed into HOErrorResponse; parsing failures
                    // are printed and no dialog is shown.
                    HOErrorResponse hoErrorResponse = (HOErrorResponse) RestClientIV2.getClient(getBaseContext()).getError(response.errorBody(), HOErrorResponse.class);

                    if (hoErrorResponse.isPaymentNoExistOrNoDefault()) {

                        AddPaymentDialogFragment dialog = new AddPaymentDialogFragment();
                        dialog.show(getSupportFragmentManager(), DIALOG_TAG_ASK_ADD_PAYMENT);
                    } else {
                        GlobalActions.handleOtherResponseErrors(Ride.this, hoErrorResponse, DIALOG_ERROR);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void onFailure(Call<ValidationResponseBodyV2> call, Throwable t) {
            Log.v(TAG, "activateTravelNetwork", t);

            if (vHolder == null)
                return;

            vHolder.showDetecting(false);

            // Calls cancelled by the cancel-before-replace pattern or by lifecycle methods end
            // quietly, with the detecting state cleared but no dialog.
            if (call.isCanceled()) return;

            if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.sms_validation")) {
                askTravelSms();
            } else {
                HODialogV2.Builder builder = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                        .setTitle(R.string.validation_error_title)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.validation_error_dismiss);
                builder.show(getSupportFragmentManager(), DIALOG_ERROR);
                Log.v(TAG, "validationCall failure");
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }

    /**
     * Result code 2 shows the server message and errors with a store button, and that dialog's tag
     * makes the positive button open the store. Otherwise the payload decides: a pin code URL
     * opens the web page, a confirmAutoBuy opens a purchase confirmation, and without either the
     * returned validations are stored as the receipt.
     */
    private void handleSuccessResponse(Response<ValidationResponseBodyV2> response) {

        if (response.body().getResultCode() == 2) {
            // Errors are joined with single spaces into one message.
            String errors = Utils.implode(" ", "", response.body().getErrors());
            HODialogV2.Builder builder = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                    .setTitle(response.body().getMessage())
                    .setMessage(errors)
                    .setPositiveButton(R.string.ride_dialog_action_store)
                    .setNegativeButton(R.string.all_action_dismiss);
            builder.show(getSupportFragmentManager(), DIALOG_NO_ENOGTH_TICKETS);
            return;
        }

        if (response.body().getPayload() != null && response.body().getPayload().urlToPinCode != null) {
            urlToPinCode = response.body().getPayload().urlToPinCode;
            openLink(urlToPinCode, REQUEST_CODE_COMPLETE_VALIDATION);
        } else if (response.body().getPayload() != null && response.body().getPayload().confirmAutoBuy != null) {

            confirmAutoBuy = response.body().getPayload().confirmAutoBuy;

            NumberFormat nf = NumberFormat.getCurrencyInstance(AppLaunchBase.getInstance(getBaseContext()).getTargetLocale());
            // The total cost is divided by 100 and formatted as currency in the target locale; for
            // example 250 becomes 2.50 in that locale's currency format.
            String formated = nf.format(confirmAutoBuy.totals.totalCost / 100f);

            // The ride type picks the confirmation request code, so onActivityResult completes the
            // purchase through the matching endpoint; any other ride type opens no confirmation.
            if ("ferry".equals(ValidationRequestBodyV2.selectedRideType)) {
                Intent intent = new Intent(this, PurchaseConfirmation.class);
                intent.putExtra("rideType", ValidationRequestBodyV2.selectedRideType);
                intent.putExtra("totalPrice", Long.toString(confirmAutoBuy.totals.totalCost));
                intent.putExtra("totalPriceText", formated);
                intent.putExtra("totalAmount", confirmAutoBuy.totals.totalAmount);
                intent.putParcelableArrayListExtra("ticketsList", confirmAutoBuy.tickets);
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_SINGLE_PURCHASE_FERRY);
            } else if ("Zone2".equals(ValidationRequestBodyV2.selectedRideType)) {
                Intent intent = new Intent(this, PurchaseConfirmation.class);
                intent.putExtra("rideType", ValidationRequestBodyV2.selectedRideType);
                intent.putExtra("totalPrice", Long.toString(confirmAutoBuy.totals.totalCost));
                intent.putExtra("totalPriceText", formated);
                intent.putExtra("totalAmount", confirmAutoBuy.totals.totalAmount);
                intent.putParcelableArrayListExtra("ticketsList", confirmAutoBuy.tickets);
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_MULTI_PURCHASE_BUS_ZONE2);
            } else if ("Zone3".equals(ValidationRequestBodyV2.selectedRideType)) {
                Intent intent = new Intent(this, PurchaseConfirmation.class);
                intent.putExtra("rideType", ValidationRequestBodyV2.selectedRideType);
                intent.putExtra("totalPrice", Long.toString(confirmAutoBuy.totals.totalCost));
                intent.putExtra("totalPriceText", formated);
                intent.putExtra("totalAmount", confirmAutoBuy.totals.totalAmount);
                intent.putParcelableArrayListExtra("ticketsList", confirmAutoBuy.tickets);
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_MULTI_PURCHASE_BUS_ZONE3);
            }


        } else {

            Log.v(TAG, "validationCall response success");

            final ArrayList validations = response.body().getData();

            // An empty or missing list leaves the previous receipt untouched.
            if (validations == null || validations.size() <= 0) return;

            mValidations = validations;

            // Any ride type other than "ferry" and "Zone2" enables the Zone3 receipt button.
            if ("ferry".equals(ValidationRequestBodyV2.selectedRideType)) {
                vHolder.detectorReceipt.setEnabled(true);
            } else {
                if (ValidationRequestBodyV2.selectedRideType.equals("Zone2")) {
                    vHolder.receiptBusZone2.setEnabled(true);
                } else {
                    vHolder.receiptBusZone3.setEnabled(true);
                }
            }

            // Visibility, sound, the stored ride type and the receipt screen all wait for the
            // cache save, because checkReceiptAvailable needs the cache entry and the stored ride
            // type to show a receipt.
            HOCacheManager.getInstance(getApplicationContext(), RestClientV2.createGson())
                    .AsyncPutInCache("validationSaveKey", Calendar.getInstance().getTime(), response.body(), new HOCacheManager.SaveCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                checkReceiptAvailable();
                                playEvmetecSound();

                                HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.ATravelEvent("bus", ((ValidationV2) validations.get(0)).vehicleID));

                                // The ride type is saved to the cache so checkReceiptAvailable
                                // picks the right receipt button after a restart.
                                HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson())
                                        .setString("selectedRideType", ValidationRequestBodyV2.selectedRideType);

                                showReceipt();

                                long requestFinishedAt = System.currentTimeMillis();
                                long time = requestFinishedAt - requestTime;
                                HOAnalyticManager.ATimedEvent aTimedEvent = new HOAnalyticManager.ATimedEvent("Beacon Detection", time);
                                HOAnalyticManager.getInstance().logEvent(getApplicationContext(), aTimedEvent);

                            } else {
                                Log.e(TAG, "fail to save receipt");
                            }
                        }
                    });
        }
    }

    /**
     * The request code is passed as an extra and also used for the result, so the answer returns
     * to onActivityResult under that code.
     */
    private void openLink(String link, int requestCode) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("request_code", requestCode);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the cached passenger synchronously and returns true as soon as one profile is approved
     * and has profile id 22.
     */
    boolean hasAdultProfile() {

        boolean hasAdultProfile = false;

        HOCacheManager hoCacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());

        PassengerV2 passengerCheck = hoCacheManager.syncFetchFromCache("keyPassenger", true, PassengerV2.class);

        for (PassengerProfileV2 item : passengerCheck.profiles) {
            if (item.status.isApproved() && item.profileId == 22) {
                hasAdultProfile = true;
                break;
            }
        }

        return hasAdultProfile;
    }

    /**
     * Sends a validation for the built request, unless a default profile is not provided and the
     * user has no approved adult profile, in which case the profile-required dialog is shown. The
     * detecting state stays on until ValidationCallback clears it.
     */
    private void activateTravelNetwork() throws Exception {

        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.noDefaultProfile") && !hasAdultProfile()) {
            showNoDefaultProfile();
            return;
        }

        vHolder.showDetecting(true);

        if (validationCall != null) {
            validationCall.cancel();
            validationCall = null;
        }

        requestTime = System.currentTimeMillis();
        validationCall = RestClientV2.getClient(getBaseContext()).api.validation(validationRequestBody);
        validationCall.enqueue(new ValidationCallback());
    }

    /**
     * Bus variant of activateTravelNetwork: same profile gate and cancel-before-replace, but the
     * bus endpoint is used and the detecting state is not shown.
     */
    private void activateTravelNetworkBus() throws Exception {

        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.noDefaultProfile") && !hasAdultProfile()) {
            showNoDefaultProfile();
            return;
        }

        if (validationCall != null) {
            validationCall.cancel();
            validationCall = null;
        }

        requestTime = System.currentTimeMillis();
        validationCall = RestClientV2.getClient(getBaseContext()).api.busValidation(validationRequestBody);
        validationCall.enqueue(new ValidationCallback());
    }

    /**
     * Its tag makes the positive button open the profile screen through onHODialogButtonClicked.
     */
    private void showNoDefaultProfile() {
        HODialogV2.Builder dialogNoDefaultProfile = new HODialogV2.Builder(Ride.this, R.style.HoDialogV2)
                .setTitle(getString(R.string.dialog_profile_required_title))
                .setMessage(R.string.dialog_profile_required_message)
                .setPositiveButton(R.string.dialog_profile_required_positive_button);
        dialogNoDefaultProfile.show(getSupportFragmentManager(), DIALOG_NO_ADULT_PROFILE);
    }

    /**
     * All three receipt buttons are hidden first, then at most one is shown: the one for the
     * cached ride type, and only when a cached validation exists, mValidations is loaded and its
     * first validity time is still in the future.
     */
    private void checkReceiptAvailable() {
        vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
        vHolder.receiptBusZone2.setVisibility(View.INVISIBLE);
        vHolder.receiptBusZone3.setVisibility(View.INVISIBLE);

        String string = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).getString("selectedRideType");

        if ("ferry".equals(string)) {

            final HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());

            boolean inCache = cacheManager.isInCache("validationSaveKey", true);

            if (!inCache) {
                vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
            } else {
                if (mValidations == null) {
                    vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
                } else {
                    if (mValidations.get(0).validityTime != null && mValidations.get(0).validityTime.isAfter(ZonedDateTime.now())) {
                        vHolder.detectorReceipt.setVisibility(View.VISIBLE);
                        // An alarm one minute after validity ends triggers this check again; for
                        // example validity ending at time T sets the alarm for T plus one minute,
                        // and the re-check then finds T in the past and hides the receipt.
                        setAlarm(mValidations.get(0).validityTime.plusMinutes(1).toInstant().toEpochMilli());
                    } else {
                        vHolder.detectorReceipt.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if ("Zone2".equals(string)) {
            final HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());

            boolean inCache = cacheManager.isInCache("validationSaveKey", true);

            if (!inCache) {
                vHolder.receiptBusZone2.setVisibility(View.INVISIBLE);
            } else {
                if (mValidations == null) {
                    vHolder.receiptBusZone2.setVisibility(View.INVISIBLE);
                } else {
                    if (mValidations.get(0).validityTime != null && mValidations.get(0).validityTime.isAfter(ZonedDateTime.now())) {
                        vHolder.receiptBusZone2.setVisibility(View.VISIBLE);
                        setAlarm(mValidations.get(0).validityTime.plusMinutes(1).toInstant().toEpochMilli());
                    } else {
                        vHolder.receiptBusZone2.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if ("Zone3".equals(string)) {
            final HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());

            boolean inCache = cacheManager.isInCache("validationSaveKey", true);

            if (!inCache) {
                vHolder.receiptBusZone3.setVisibility(View.INVISIBLE);
            } else {
                if (mValidations == null) {
                    vHolder.receiptBusZone3.setVisibility(View.INVISIBLE);
                } else {
                    if (mValidations.get(0).validityTime != null && mValidations.get(0).validityTime.isAfter(ZonedDateTime.now())) {
                        vHolder.receiptBusZone3.setVisibility(View.VISIBLE);
                        setAlarm(mValidations.get(0).validityTime.plusMinutes(1).toInstant().toEpochMilli());
                    } else {
                        vHolder.receiptBusZone3.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

    }

    /**
     * The confirmation sound is looked up by a configured raw resource name; a read failure is
     * logged and the flow continues without sound.
     */
    public void playEvmetecSound() {


        int resId = getResources().getIdentifier(AppLaunchBase.getInstance(getBaseContext()).getSoundNameConfirm(), "raw", getPackageName());
        try {
            HOAudio.playAudioRawRes(getResources(), resId);
        } catch (IOException e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * Only the detector view handles the long press; returning true consumes it so no click
     * follows.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.detectorView) {
            showVerboseDialog();
            return true;
        }

        return false;
    }

    /**
     * RTC does not wake the device, so the alarm goes off at or after the given time once the
     * device is awake. The broadcast is matched by action only.
     */
    private void setAlarm(long abfahrtszeit) {
        Intent mIntent = new Intent();
        mIntent.setAction(ACTION_CHECK_RECEIPT);

        PendingIntent pending = PendingIntent.getBroadcast(this, REQUEST_CODE_CHECK_RECEIPT, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, abfahrtszeit, pending);
    }

    /**
     * Sends the app properties and any validations as JSON to a reporter service, then shows the
     * same properties in a verbose dialog; each failure is printed and the remaining steps still
     * run.
     */
    private void showVerboseDialog() {

        Gson gson = RestClientV2.createGson();

        //Send the properties report
        try {
            reporterSend(gson.toJson(GlobalActions.getProperties(getBaseContext())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mValidations != null) {
            reporterSend(gson.toJson(mValidations));
        }

        try {
            VerboseDialogFragment verboseDialog = VerboseDialogFragment.newInstance(GlobalActions.getProperties(getBaseContext()));
            verboseDialog.show(getSupportFragmentManager(), DIALOG_VERBOSE);

        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * The service is targeted by package and action; startService returns null when no such
     * service exists, and the log records which case happened.
     */
    private void reporterSend(String report) {

        final String ACTION = "co.evmetec.reporter.action.REPORT";
        final String PACKAGE = "co.evmetec.reporter";
        final String EXTRA_TEXT = "co.evmetec.reporter.extra.TEXT";

        Intent i = new Intent(ACTION);
        i.setPackage(PACKAGE);
        i.putExtra(EXTRA_TEXT, report);

        ComponentName cn = getBaseContext().startService(i);
        Log.v(TAG, "reporterSend:ComponentName" + String.valueOf((cn != null)));
    }

    @Override
    public Loader<RideLoader.RideLoaderResponse> onCreateLoader(int id, Bundle args) {
        // Loads saved ride data in the background through RideLoader.
        return new RideLoader(getBaseContext());
    }

    @Override
    public void onLoadFinished(Loader<RideLoader.RideLoaderResponse> loader, RideLoader.RideLoaderResponse data) {
        // Fills validations only when none are loaded yet, so a fresher response or restored state
        // is not overwritten.
        if (mValidations == null && data.validationResponseBody != null) {
            mValidations = (ArrayList) data.validationResponseBody.getData();
            checkReceiptAvailable();
        }
    }

    @Override
    public void onLoaderReset(Loader<RideLoader.RideLoaderResponse> loader) {

    }

    private void askEnterPaymentMethod() {

        if(getSupportFragmentManager().findFragmentByTag(DIALOG_ASK_PAYMENT_METHOD) != null){
            return;
        }

        new HODialogV2.Builder(Ride.this, R.style.HoDialogV2).setMessage(R.string.ride_dialog_message_ask_payment_method)
                .setPositiveButton(R.string.ride_dialog_positive_button_ask_payment_method)
                .setNegativeButton(R.string.all_action_dismiss)
                .show(getSupportFragmentManager(), DIALOG_ASK_PAYMENT_METHOD);

        shuoldShowPaymentMethodRequest = false;
        HOPStorage.getInstance(getBaseContext()).setShow("shouldAskPayment", false);
    }

    /**
     * Acts only on a change from unsubscribed to subscribed: the new push player id is sent to the
     * passenger profile, and the server's answer is ignored.
     */
    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        if (stateChanges.getFrom().getSubscribed() != stateChanges.getTo().getSubscribed() && stateChanges.getTo().getSubscribed()) {

            PassengerV2 updateUser = new PassengerV2();
            updateUser.oneSignalPlayerId = stateChanges.getTo().getUserId();

            try {

                Call<ResponseBody> updatePassengerCall = RestClientV2.getClient(getBaseContext()).api.updatePassenger(updateUser);
                updatePassengerCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });

            } catch (CredentialException e) {
                e.printStackTrace();
            }
        }

        Log.i("Debug", "onOSSubscriptionChanged: " + stateChanges);
    }

    private void invalidateTicket() {

        if (mValidations != null) {
            mValidations = null;
            HOCacheManager cacheManager = HOCacheManager.getInstance(this);
            cacheManager.removeFromCache("validationSaveKey");
        }

        checkReceiptAvailable();
    }

    /**
     * Runs only when bibo in/out detection is supported; once the fetch succeeds, the receipt
     * state is recomputed even when nothing was cached.
     */
    private void loadValidationsFromCache() {

        if (!AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.biboSdkInOutDetection")) {
            return;
        }

        final HOCacheManager cacheManager = HOCacheManager.getInstance(this, RestClientV2.createGson());
        cacheManager.fetchFromCache("validationSaveKey", true, ValidationResponseBodyV2.class, new HOCacheManager.FetchCallback<ValidationResponseBodyV2>() {

            @Override
            public void onSuccess(ValidationResponseBodyV2 item) {
                if (item != null) {
                    mValidations = (ArrayList) item.getData();
                }

                checkReceiptAvailable();
            }

            @Override
            public void onCanceled() {

            }

            @Override
            public void onFailure(Throwable error) {

            }
        });

    }

    @Override
    public void onTimeout() {

    }

    /**
     * Holds the screen's views and the detecting state; onClick and onBackPressed read detecting
     * to decide whether a tap or back press cancels detection.
     */
    static class VHolder {

        final DrawerLayout drawer;
        final NavigationView navigationView;
        final DetectorView detectorView;
        final View detectorReceipt;
        final View multiRideButton;
        final View evmeTecProgress;
        final TextView rideTitle;
        final View tapAgain;
        final Toolbar toolbar;
        private boolean supportMultiRide;
        public long lastTap = 0;
        private boolean detecting = false;
        private View appBarEvmeTec;
        private View noBluetooth;
        Button turnBluetoothOn;
        Button turnBluetoothOnSkip;
        final View imgViewZone2, imgViewZone3;
        final View receiptBusZone2, receiptBusZone3;

        VHolder(AppCompatActivity activity) {
            detectorView = activity.findViewById(R.id.detectorView);
            detectorReceipt = activity.findViewById(R.id.detectorreceipt);
            multiRideButton = activity.findViewById(R.id.evmeTecMultiTicketButton);
            evmeTecProgress = activity.findViewById(R.id.evmeTecProgress);
            rideTitle = (TextView) activity.findViewById(R.id.ride_title);
            tapAgain = activity.findViewById(R.id.ride_tap_again);
            toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
            appBarEvmeTec = activity.findViewById(R.id.app_bar_hop_on_holder);
            noBluetooth = activity.findViewById(R.id.no_bluetooth_holder);
            turnBluetoothOn = (Button) activity.findViewById(R.id.action_bluetooth_settings);
            turnBluetoothOnSkip = (Button) activity.findViewById(R.id.skip_bluetooth_settings);
            imgViewZone2 = activity.findViewById(R.id.img_button_bus_zone2);
            imgViewZone3 = activity.findViewById(R.id.img_button_bus_zone3);
            receiptBusZone2 = activity.findViewById(R.id.receipt_bus_zone2);
            receiptBusZone3 = activity.findViewById(R.id.receipt_bus_zone3);

            activity.setSupportActionBar(toolbar);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    activity, drawer, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            if (activity instanceof NavigationView.OnNavigationItemSelectedListener) {
                navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) activity);
                navigationView.setCheckedItem(R.id.nav_home);
            }

            showDetecting(false);
        }

        /**
         * The multi ride button is shown or hidden only when multi ride is supported, so otherwise
         * it stays GONE as setMultiRide left it.
         */
        void showDetecting(boolean isDetecting) {
            detecting = isDetecting;

            if (isDetecting) {
                if (supportMultiRide) multiRideButton.setVisibility(View.INVISIBLE);
                detectorView.startDetectionAnimation();
                rideTitle.setText(R.string.ride_scanning_beacons);
                tapAgain.setVisibility(View.VISIBLE);
            } else {
                if (supportMultiRide) multiRideButton.setVisibility(View.VISIBLE);
                detectorView.stopDetectionAnimation();
                rideTitle.setText(R.string.ride_new_ride);
                tapAgain.setVisibility(View.INVISIBLE);
            }
        }

        void setMultiRide(boolean support) {
            supportMultiRide = support;

            if (support) {
                multiRideButton.setVisibility(View.VISIBLE);
            } else {
                multiRideButton.setVisibility(View.GONE);
            }
        }

        /**
         * The zone buttons get their listener 1.5 seconds later through a Handler on the creating
         * thread's looper, so a tap during the first moments on screen does nothing.
         */
        void setOnClickListeners(View.OnClickListener onClickListener) {
            detectorView.setOnClickListener(onClickListener);
            detectorReceipt.setOnClickListener(onClickListener);
            multiRideButton.setOnClickListener(onClickListener);
            turnBluetoothOn.setOnClickListener(onClickListener);
            turnBluetoothOnSkip.setOnClickListener(onClickListener);
            receiptBusZone2.setOnClickListener(onClickListener);
            receiptBusZone3.setOnClickListener(onClickListener);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgViewZone2.setOnClickListener(onClickListener);
                    imgViewZone3.setOnClickListener(onClickListener);
                }
            }, 1500);
        }
    }

    /**
     * Builds the same beacon monitor as onCreate's other branch, feeding source type 4 with
     * distance into mDetection, but without registering the Bluetooth state receiver.
     */
    void setupBeInDetection() {
        mBeaconMonitor = BeaconMonitorBuilderV2.build("1f4fb808-e87a-4e0f-8d01-bd9fc717d112", new OnBeaconListener() {
            @Override
            public void beaconFound(EvmeTecBeacon beacon) {
                long code = beacon.code;
                mDetection.updateDetection(code, 4, beacon.distance);
            }
        });
    }

    /**
     * Hides the no-Bluetooth view once the adapter reports a state change and is enabled;
     * detection is not restarted, so the user taps the detector again.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && isBluetoothOn()) {
                setNoBluetoothEnabledView(false);
            }
        }
    };

    private DetectionSourceRecyclerAdapter detectionSourceRecyclerAdapter;
    /**
     * Set when the source picker could not be shown because the activity was not resumed; onResume
     * shows it and clears the flag.
     */
    private boolean shouldShowFerrysInOnresume;

    private BusDetectionManagerAbstract busDetectionManager;
    /**
     * The pending auto-buy offer from the last validation; its cacheId completes the purchase in
     * activateTravelFromCache, and it is kept across instance state.
     */
    private ValidationResponseBodyV2.ConfirmAutoBuy confirmAutoBuy;
    /**
     * Passengers, entities and options chosen on the multi ticket screen; applied to the next
     * request and then set to null.
     */
    private MultiDetectionObject multiDetectionObject;

}
