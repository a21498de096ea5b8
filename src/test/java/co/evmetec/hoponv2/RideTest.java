package co.evmetec.hoponv2;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.activities.BoardingPass2;
import co.evmetec.hoponv2.activities.MultipleTicketsFerry;
import co.evmetec.hoponv2.activities.PurchaseConfirmation;
import co.evmetec.hoponv2.activities.Ride;
import co.evmetec.hoponv2.activities.Store3;
import co.evmetec.hoponv2.activities.StoreRide2;
import co.evmetec.hoponv2.activities.WebViewActivity;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logged-in start (J2), single ferry ride (J15) and the last receipt reopened (J19). */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    private static final long FERRY_1 = 1001; // a ferry's beacon code in the stand-in's catalog

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        backend.setPaid(true);   // the tickets these tests need are paid
        runner = new AppRunner();
        token = runner.logIn(backend, "1705550101");
        // the device plays the ride's sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J2: the start runs the preload against the stand-in and opens the ride screen with the store. */
    @Test
    public void loggedInStartOpensRide() {
        runner.launch();
        StoreRide2 ride = runner.waitFor(StoreRide2.class, 20000);
        runner.settle(1000);
        PassengerV2 cached = HOCacheManager.getInstance(app, RestClientV2.createGson())
                .syncFetchFromCache("keyPassenger", true, PassengerV2.class);
        String phone = backend.call(token, "GET", "passengers/me", null).getAsJsonObject("data").get("phone").getAsString();
        assertEquals(phone, cached.phone);
        assertTrue(AppRunner.texts(ride).toString(), AppRunner.texts(ride).contains("Ferry day pass: unlimited crossings for 24 hours"));
    }

    /** J15 and J19: a ride with a ticket shows its boarding pass, which the next start offers again. */
    @Test
    public void rideWithTicketShowsBoardingPass() throws Exception {
        addCard();
        backend.call(token, "POST", "entities/me/entity_tickets", "{\"tickets\":[{\"ticket_price_id\":101,\"amount\":1}]}");
        rideFerry();
        BoardingPass2 pass = runner.waitFor(BoardingPass2.class, 15000);
        assertTrue(AppRunner.texts(pass).toString(), AppRunner.texts(pass).contains("Single ferry ride"));

        // J19: started again while the receipt is valid, the ride screen offers the boarding pass
        runner.back();
        runner.launch();
        Ride again = runner.waitFor(Ride.class, 20000);
        runner.settle(500);
        again.findViewById(R.id.detectorreceipt).performClick();
        assertTrue(AppRunner.texts(runner.waitFor(BoardingPass2.class, 5000)).contains("Single ferry ride"));
    }

    /** J15: without a ticket and with auto-buy off, the answer offers the store. */
    @Test
    public void noTicketOffersStore() throws Exception {
        setFlag(AppLaunchBase.META_SUPPORT_SINGLE_RIDE_AUTO_BUY, false);
        try {
            Ride ride = rideFerry();
            runner.settle(1500);
            DialogFragment dialog = (DialogFragment) ride.getSupportFragmentManager().findFragmentByTag("dialogNotEnogthTickets");
            assertTrue(AppRunner.texts(dialog.getDialog().getWindow().getDecorView()).contains("Not enough tickets"));
            dialog.getDialog().findViewById(R.id.ho_alert_dialog_v2_button_positive).performClick();
            runner.waitFor(Store3.class, 5000);
        } finally {
            setFlag(AppLaunchBase.META_SUPPORT_SINGLE_RIDE_AUTO_BUY, true);
        }
    }

    /** J15: without a ticket, auto-buy asks for confirmation, then buys and validates. */
    @Test
    public void autoBuyConfirmedShowsBoardingPass() throws Exception {
        addCard();
        rideFerry();
        PurchaseConfirmation confirmation = runner.waitFor(PurchaseConfirmation.class, 15000);
        assertTrue(AppRunner.texts(confirmation).toString(), AppRunner.texts(confirmation).contains("SINGLE FERRY RIDE (ADULT)"));
        confirmation.findViewById(R.id.start_ride).performClick();
        runner.back();
        assertTrue(AppRunner.texts(runner.waitFor(BoardingPass2.class, 15000)).contains("Single ferry ride"));
    }

    /** J15: a station near the last fix is the source at once; when no source is found, the picker lists the stations. */
    @Test
    public void stationNearFixOrPickedIsValidated() throws Exception {
        addCard();
        backend.call(token, "POST", "entities/me/entity_tickets", "{\"tickets\":[{\"ticket_price_id\":101,\"amount\":2}]}");
        Ride ride = runner.startRide(true);
        ride.findViewById(R.id.detectorView).performClick();
        DialogFragment picker = null;
        for (int i = 0; i < 100 && picker == null; i++) { // no fix, no beacon: the scan times out
            picker = (DialogFragment) ride.getSupportFragmentManager().findFragmentByTag("selectFerry");
            runner.settle(200);
        }
        RecyclerView rows = picker.getDialog().findViewById(R.id.ho_alert_dialog_v2_recycler);
        assertEquals("[Where do you board?, North Pier, South Pier, Old Town Pier]",
                AppRunner.texts(picker.getDialog().getWindow().getDecorView()).toString());
        rows.getChildAt(1).performClick();
        assertTrue(AppRunner.texts(runner.waitFor(BoardingPass2.class, 15000)).contains("Boarded at: South Pier"));

        runner.back();
        AppRunner.locate(ride, 53.8891, 10.7021); // a fix beside North Pier
        ride.findViewById(R.id.detectorView).performClick();
        assertTrue(AppRunner.texts(runner.waitFor(BoardingPass2.class, 15000)).contains("Boarded at: North Pier"));
    }

    /** J15: a group whose auto-buy total passes 50.00 pays on the provider's page, then the validation completes. */
    @Test
    public void paymentPageCompletesValidation() throws Exception {
        addCard();
        setFlag(AppLaunchBase.META_SUPPORT_MULTI_RIDE_AUTO_BUY, true);
        try {
            runner.startRide(true).findViewById(R.id.evmeTecMultiTicketButton).performClick();
            MultipleTicketsFerry group = runner.waitFor(MultipleTicketsFerry.class, 5000);
            runner.settle(1000);
            View adults = ((RecyclerView) group.findViewById(R.id.multiTicketRecycler)).getChildAt(0);
            for (int i = 0; i < 21; i++) {
                adults.findViewById(R.id.multi_ticket_plus).performClick(); // 21 x 2.50
            }
            group.findViewById(R.id.multiple_tickets_scan_for_beacons).performClick();
            runner.back();
            runner.hearBeacon(FERRY_1);
            PurchaseConfirmation confirmation = runner.waitFor(PurchaseConfirmation.class, 15000);
            confirmation.findViewById(R.id.start_ride).performClick();
            runner.back();
            // the browser's part: the provider's page is filled in and its redirect reaches the app
            WebViewActivity web = runner.waitFor(WebViewActivity.class, 15000);
            String redirect = BackendStandIn.submitForm(web.getIntent().getStringExtra("link"), Collections.emptyMap());
            WebView view = web.findViewById(R.id.webview);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, AppRunner.request(redirect));
            runner.back();
            runner.waitFor(BoardingPass2.class, 15000);
            assertEquals(21, backend.call(token, "GET", "passengers/me/history", null).getAsJsonArray("data").size());
        } finally {
            setFlag(AppLaunchBase.META_SUPPORT_MULTI_RIDE_AUTO_BUY, false);
        }
    }

    /** Starts the app, taps the detector and plays the device: the ferry's beacon is heard. */
    private Ride rideFerry() {
        Ride ride = runner.startRide(true);
        ride.findViewById(R.id.detectorView).performClick();
        runner.hearBeacon(FERRY_1);
        return ride;
    }

    private void addCard() throws Exception {
        AppRunner.addCard(backend, token);
    }

    /** The app's setting from the manifest, as another build of the app would have it. */
    private void setFlag(String meta, boolean value) throws Exception {
        Field field = AppLaunchBase.class.getDeclaredField("applicationInfo");
        field.setAccessible(true);
        ((ApplicationInfo) field.get(AppLaunchBase.getInstance(app))).metaData.putBoolean(meta, value);
    }
}
