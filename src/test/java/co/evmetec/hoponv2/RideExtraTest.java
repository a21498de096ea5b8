package co.evmetec.hoponv2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import co.evmetec.barcodescanner.CaptureActivityPortrait;
import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.data.FlavorSettings2;
import co.evmetec.data.MockCode;
import co.evmetec.hoponv2.activities.BoardingPass2;
import co.evmetec.hoponv2.activities.BusBoardingStationSelection;
import co.evmetec.hoponv2.activities.MultipleTickets2;
import co.evmetec.hoponv2.activities.MultipleTicketsQtySelectionBus;
import co.evmetec.hoponv2.activities.MultipleTicketsRideTypeSelection;
import co.evmetec.hoponv2.activities.Ride;
import co.evmetec.hoponv2.activities.ValidationByCodeActivity;
import co.evmetec.hoponv2.activities.ValidationRideActivity;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.ValidationV2;
import co.evmetec.network2.v2.requests.StoreMultiBuyRequest;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR ride (J18), screens nothing starts yet (J21), verbose properties (J32), mock responses (J33). */
@RunWith(RobolectricTestRunner.class)
public class RideExtraTest {

    private static final String FERRY_1_QR = "https://evmetec.co/ride?source=qr&code=1001"; // code 1001: a ferry in the catalog

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        backend.setPaid(true);   // the tickets these tests need are paid
        runner = new AppRunner();
        token = runner.logIn(backend, "1705550177");
        // a card on file (the payment page's form) and one single ferry ride
        AppRunner.addCard(backend, token);
        backend.call(token, "POST", "entities/me/entity_tickets", "{\"tickets\":[{\"ticket_price_id\":101,\"amount\":1}]}");
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J18: no ferry heard, the rider scans the code on board and gets the boarding pass. */
    @Test
    public void qrCodeOnBoardValidatesTheRide() throws Exception {
        scanOnRide(FERRY_1_QR);
        // A validated scan ends on the boarding pass, which names the single ferry ride bought in
        // setUp.
        BoardingPass2 pass = runner.waitFor(BoardingPass2.class, 15000);
        assertTrue(AppRunner.texts(pass).toString(), AppRunner.texts(pass).contains("Single ferry ride"));
        // Exactly one ride is recorded, the one for this scan.
        assertEquals(1, history().size());
    }

    /** A code that is not a vehicle's (another link) validates nothing. */
    @Test
    public void otherQrCodeValidatesNothing() throws Exception {
        // Uses the same query as FERRY_1_QR but on another host, so the app must not take it for a
        // vehicle's code.
        Ride ride = scanOnRide("https://example.com/menu?source=qr&code=1001");
        runner.settle(1500);
        // After 1.5 seconds the ride screen is still on top, so nothing was opened over it.
        assertTrue(runner.current() == ride);
        assertEquals(0, history().size());
    }

    /** J21: each screen nothing starts yet opens and does its job. */
    @Test
    public void unstartedScreensDoTheirJobs() throws Exception {
        runner.launch();
        runner.waitFor(Ride.class, 20000); // the logged-in start fills the caches

        // ValidationRideActivity offers the receipt cached from the last validation
        JsonObject answer = backend.call(token, "POST", "travel", "{\"detection_id\":1001,\"detection_method\":3}");
        ValidationResponseBodyV2 receipt = RestClientV2.createGson().fromJson(answer, ValidationResponseBodyV2.class);
        // Puts that receipt in the cache under validationSaveKey, with the current time as its
        // expiry.
        HOCacheManager.getInstance(app, RestClientV2.createGson()).syncPutInCache("validationSaveKey", Calendar.getInstance().getTime(), receipt);
        ValidationRideActivity validationRide = (ValidationRideActivity) runner.open(new Intent(app, ValidationRideActivity.class));
        runner.settle(1000);
        // Tapping the receipt opens the boarding pass for it.
        validationRide.findViewById(R.id.detectorreceipt).performClick();
        assertTrue(AppRunner.texts(runner.waitFor(BoardingPass2.class, 5000)).contains("Single ferry ride"));

        // ValidationByCodeActivity shows the receipt's code as an Aztec image
        String code = receipt.getData().get(0).encryptedQRData;
        Activity byCode = runner.open(new Intent(app, ValidationByCodeActivity.class).putExtra("code", code));
        runner.settle(1000);
        // AppRunner.aztec reads back the image's content, which must match the code passed in.
        assertEquals(code, AppRunner.aztec(byCode.findViewById(R.id.receipt_qr_image)));

        // MultipleTickets2 counts tickets per profile and returns the order
        MultipleTickets2 multi = (MultipleTickets2) runner.open(new Intent(app, MultipleTickets2.class));
        ListView list = multi.findViewById(R.id.multi_tickets2_list);
        // Creates the row views, which are not laid out on their own under Robolectric, so that
        // getChildAt can find them.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.row_multiple_ticket2_plus).performClick(); // Adult
        list.getChildAt(1).findViewById(R.id.row_multiple_ticket2_plus).performClick();
        list.getChildAt(2).findViewById(R.id.row_multiple_ticket2_plus).performClick(); // Student
        // Checks three tickets counted in all, two Adult and one Student, and a total formatted
        // with a no-break space before the euro sign.
        assertTrue(AppRunner.texts(multi).toString(), AppRunner.texts(multi).containsAll(java.util.Arrays.asList("3", "75,00\u00a0€")));
        multi.findViewById(R.id.multi_tickets_buy).performClick();
        StoreMultiBuyRequest order = shadowOf(multi).getResultIntent().getParcelableExtra("storeMultiBuyRequest");
        // The order has one line per profile with tickets: Adult first with amount 2, then
        // Student.
        assertEquals(2, order.tickets.size());
        assertEquals(2, order.tickets.get(0).amount); // ticket price 101, Adult

        // MultipleTicketsRideTypeSelection -> MultipleTicketsQtySelectionBus, with the catalog's bus
        // profiles (ids 9 and 10)
        Activity type = runner.open(new Intent(app, MultipleTicketsRideTypeSelection.class).putExtra("lat", 53.867).putExtra("lon", 10.669));
        // Picks the Zone2 ride type, which ends up in ValidationRequestBodyV2.selectedRideType as
        // asserted below.
        type.findViewById(R.id.img_button_ride_type_zone2).performClick();
        MultipleTicketsQtySelectionBus bus = runner.waitFor(MultipleTicketsQtySelectionBus.class, 5000);
        runner.settle(1000);
        RecyclerView rows = bus.findViewById(R.id.multiTicketRecycler);
        // Taps plus once on each of the first two rows: profile 9 as a rider, and the second row,
        // which is counted as a bike per the bikeCount check.
        rows.getChildAt(0).findViewById(R.id.multi_ticket_plus).performClick();
        rows.getChildAt(1).findViewById(R.id.multi_ticket_plus).performClick();
        bus.findViewById(R.id.multiple_tickets_next).performClick();
        BusBoardingStationSelection stops = runner.waitFor(BusBoardingStationSelection.class, 5000);
        // The chosen riders reach the stop screen as a parcelable extra.
        MultiDetectionObject riders = stops.getIntent().getParcelableExtra("multiTickets");
        assertEquals("Zone2", ValidationRequestBodyV2.selectedRideType);
        assertEquals(9, riders.boardingProfiles.get(0).profile_id);
        assertEquals(1, riders.bikeCount);
        // the stop nearest the fix comes back through both screens to the caller
        runner.settle(1000);
        // Starts the ride from the stop nearest the fix; the two backs that follow unwind the stop
        // and quantity screens, so the type screen gets the result.
        stops.findViewById(R.id.start_ride_bus).performClick();
        runner.back();
        runner.back();
        // B100 is the catalog stop nearest the given fix.
        assertEquals("B100", shadowOf(type).getResultIntent().getStringExtra("busStopCode"));
    }

    /** J32: a long press on the ride screen lists the app's properties; DevReceiver "log" logs the user. */
    @Test
    public void verbosePropertiesAndLog() {
        Ride ride = (Ride) runner.open(new Intent(app, Ride.class));
        // A long press on the detector view opens the verbose dialog tagged dialogVerbose.
        ride.findViewById(R.id.detectorView).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) ride.getSupportFragmentManager().findFragmentByTag("dialogVerbose");
        ListView properties = dialog.getDialog().findViewById(R.id.verbose_dialog_properties);
        // Creates the property rows so that their texts can be read.
        shadowOf(properties).populateItems();
        List<String> texts = AppRunner.texts(properties);
        assertTrue(texts.toString(), texts.contains("API URL"));
        // The API URL row shows the flavor's configured URL.
        assertTrue(texts.contains(AppLaunchBase.getInstance(app).getFlavorSettings2().getUrl()));
        // The user row shows the logged-in phone with its +49 prefix.
        assertTrue(texts.contains("+491705550177"));

        // Addresses DevReceiver explicitly with testAction log; idling the main looper then
        // delivers the broadcast.
        app.sendBroadcast(new Intent(app, DevReceiver.class).putExtra("testAction", "log"));
        shadowOf(Looper.getMainLooper()).idle();
        // The user identifier is the receiver's second log entry under its tag.
        assertEquals("+491705550177", ShadowLog.getLogsForTag("DevReceiver").get(1).msg);
    }

    /** J33: with a mock customer code the app's calls are answered from the raw JSON resources. */
    @Test
    public void mockCodeAnswersFromRawJson() throws Exception {
        AppLaunchBase settings = AppLaunchBase.getInstance(app);
        String host = android.net.Uri.parse(settings.getFlavorSettings2().getUrl()).getAuthority();
        // Kept so that finally can restore the shared client the repository holds.
        RestClientV2 client = RestClientV2.getClient(app); // the app's repository keeps this one
        try {
            // Swaps in flavor settings that carry a mock code on the same host; resetClient makes
            // the next getClient build a client with these settings.
            ReflectionHelpers.setField(settings, "flavorSettings2", new FlavorSettings2("http://", host, "bvg", MockCode.MOCK_BVG));
            RestClientV2.resetClient();
            ValidationV2 travel = RestClientV2.getClient(app).api.validation(new ValidationRequestBodyV2(1001, 3))
                    .execute().body().getData().get(0);
            assertEquals("North Pier", travel.boardingStopName);
            assertEquals(org.threeten.bp.ZonedDateTime.parse("2026-03-02T08:20:41Z"), travel.travelTime);

            ReflectionHelpers.setField(settings, "flavorSettings2", new FlavorSettings2("http://", host, "dpmhk", MockCode.MOCK_DPMHK));
            RestClientV2.resetClient();
            // A second mock code answers the store plan request from its own JSON.
            assertEquals("Monthly ferry pass", RestClientV2.getClient(app).api.getStorePlan(4).execute().body().getData().name);
            assertEquals(0, history().size()); // the backend saw no ride
        } finally {
            // Runs whether or not the checks passed: it clears the swapped settings and puts the
            // saved client back into the static field, so that later tests get the normal setup.
            ReflectionHelpers.setField(settings, "flavorSettings2", null);
            ReflectionHelpers.setStaticField(RestClientV2.class, "restClient2", client);
        }
    }

    /**
     * Opens the ride screen of a build whose rides fall back on a QR scan, taps the detector with
     * Bluetooth off and rides without it, accepts the scan, and plays the camera showing the code.
     */
    private Ride scanOnRide(String code) throws Exception {
        // Opens Ride through the runner and then switches its timeout behaviour, by reflection, to
        // fall back on a barcode scan.
        Ride ride = runner.startRide(false);
        ReflectionHelpers.<RideSettings>getField(ride, "rideSettings").timeOutBehaivor = RideSettings.TIME_OUT_BEHAIVOR_SCAN_BAR_CODE;
        ride.findViewById(R.id.detectorView).performClick();
        runner.settle(300);
        // Skipping the Bluetooth settings lets the ride go on without detection, and it then
        // offers the scan dialog tagged dialogAsQrScan.
        ride.findViewById(R.id.skip_bluetooth_settings).performClick();
        runner.settle(300);
        DialogFragment ask = (DialogFragment) ride.getSupportFragmentManager().findFragmentByTag("dialogAsQrScan");
        // The dialog's Scan button is found by its text anywhere in the window.
        click(ask.getDialog().getWindow().getDecorView(), "Scan");
        CaptureActivityPortrait scanner = runner.waitFor(CaptureActivityPortrait.class, 5000);

        // the frame goes through the scanner's own decoder, and its result to the scanner's callback
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        // Builds a 300 by 300 luminance frame with one byte per pixel, row by row: pixel i sits at
        // x = i % 300 and y = i / 300, so i = 301 is (1, 1). Dark modules become 0 and light ones
        // 255.
        byte[] frame = new byte[300 * 300];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = qr.get(i % 300, i / 300) ? 0 : (byte) 255;
        }
        DecoratedBarcodeView view = scanner.findViewById(R.id.zxing_barcode_scanner);
        // Decodes the frame with the decoder the scanner view itself would build, so the code must
        // get through the app's own scanner settings.
        com.google.zxing.Result decoded = view.getBarcodeView().getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new PlanarYUVLuminanceSource(frame, 300, 300, 0, 0, 300, 300, false));
        // Reaches, by reflection, the BarcodeCallback inside the scanner's capture helper, and
        // gives it the result as a live scan would.
        BarcodeCallback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "capture"), "callback");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the beep
        callback.barcodeResult(new BarcodeResult(decoded, null));
        shadowOf(Looper.getMainLooper()).idle();
        // A handled result finishes the scanner.
        assertTrue(scanner.isFinishing());
        // back returns the screen below the scanner, which is Ride.
        return (Ride) runner.back();
    }

    /**
     * Walks the view tree depth-first and clicks every TextView whose text equals the given text
     * exactly, so more than one match means more than one click.
     */
    private static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private com.google.gson.JsonArray history() {
        return backend.call(token, "GET", "passengers/me/history", null).getAsJsonArray("data");
    }
}
