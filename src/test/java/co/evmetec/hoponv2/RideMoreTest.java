package co.evmetec.hoponv2;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import co.evmetec.hoponv2.activities.BoardingPass2;
import co.evmetec.hoponv2.activities.BusBoardingStationSelection;
import co.evmetec.hoponv2.activities.ConfirmSingleRideActivity;
import co.evmetec.hoponv2.activities.MultipleTicketsFerry;
import co.evmetec.hoponv2.activities.Ride;
import co.evmetec.network2.v2.RestClientV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group, bus zone and notification rides (J16, J17, J20). */
@RunWith(RobolectricTestRunner.class)
public class RideMoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        backend.setPaid(true);   // the tickets these tests need are paid
        runner = new AppRunner();
        token = runner.logIn(backend, "1709876543");
        // a card on file (the payment page's form), then the tickets the rides use
        AppRunner.addCard(backend, token);
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    private static List<String> rowTexts(RecyclerView rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.multi_ticket_profile_name)).getText().toString());
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.multi_ticket_profile_count)).getText().toString());
        }
        return out;
    }

    private void buy(long ticketPriceId, int amount) {
        backend.call(token, "POST", "entities/me/entity_tickets",
                "{\"tickets\":[{\"ticket_price_id\":" + ticketPriceId + ",\"amount\":" + amount + "}]}");
    }

    /** The rides the backend recorded, by plan and profile. */
    private List<String> rides() {
        List<String> out = new ArrayList<>();
        for (JsonElement travel : backend.call(token, "GET", "passengers/me/history", null).getAsJsonArray("data")) {
            out.add(travel.getAsJsonObject().get("plan_description").getAsString());
        }
        Collections.sort(out);
        return out;
    }

    /** J16: the group's counts per profile and its car go with the ferry's validation, one ride each. */
    @Test
    public void groupCountsGoWithValidation() throws Exception {
        buy(101, 2);
        buy(102, 1);
        long car = backend.call(token, "POST", "cars", "{\"car_params\":{\"profile_id\":30,"
                + "\"license_plate\":\"HL-AB-12\",\"photo_url\":\"https://example.invalid/car.jpg\"}}")
                .getAsJsonObject("data").get("id").getAsLong();
        backend.call(token, "POST", "entities/" + car + "/entity_tickets", "{\"tickets\":[{\"ticket_price_id\":501,\"amount\":1}]}");
        Ride ride = runner.startRide(true);
        ride.findViewById(R.id.evmeTecMultiTicketButton).performClick();
        MultipleTicketsFerry group = runner.waitFor(MultipleTicketsFerry.class, 5000);
        runner.settle(1000);
        RecyclerView rows = group.findViewById(R.id.multiTicketRecycler);
        rows.getChildAt(0).findViewById(R.id.multi_ticket_plus).performClick(); // Adult
        rows.getChildAt(0).findViewById(R.id.multi_ticket_plus).performClick();
        rows.getChildAt(1).findViewById(R.id.multi_ticket_plus).performClick(); // Student
        runner.settle(200);
        assertEquals(Arrays.asList("Adult", "2", "Student", "1", "Senior", "0"), rowTexts(rows));
        group.findViewById(R.id.with_vehicle).performClick(); // the one car is taken
        group.findViewById(R.id.multiple_tickets_scan_for_beacons).performClick();
        runner.back();
        runner.hearBeacon(1001);
        runner.waitFor(BoardingPass2.class, 15000);
        assertEquals(Arrays.asList("Single ferry ride (Adult)", "Single ferry ride (Adult)", "Single ferry ride (Student)",
                "Vehicle ferry crossing (Car)"), rides());
    }

    /** The session ends while the profiles are cached: the group screen logs out instead of crashing on the cars' 401. */
    @Test
    public void groupScreenLogsOutWhenSessionEnds() throws Exception {
        // opened as the ride screen opens it, with no ride screen whose own 401 would log out first
        runner.open(new Intent(app, MultipleTicketsFerry.class));
        runner.settle(1000); // the profiles are cached
        RestClientV2.getClient(app).updateToken("ended-session");
        MultipleTicketsFerry group = (MultipleTicketsFerry) runner.open(new Intent(app, MultipleTicketsFerry.class));
        runner.settle(1000);
        assertTrue(group.isFinishing());
        assertEquals(301, shadowOf(group).getResultCode());
    }

    /** J17: the bus stop nearest the fix is offered, and the zone ride from it is validated. */
    @Test
    public void nearestBusStopValidated() throws Exception {
        buy(701, 1);
        Ride ride = runner.startRide(true);
        AppRunner.locate(ride, 53.8662, 10.6846); // beside Market Square
        ride.findViewById(R.id.img_button_bus_zone2).performClick();
        BusBoardingStationSelection stops = runner.waitFor(BusBoardingStationSelection.class, 5000);
        runner.settle(1000);
        TextView stop = stops.findViewById(R.id.txt_search_station);
        assertEquals("Market Square", stop.getText().toString());
        stops.findViewById(R.id.start_ride_bus).performClick();
        runner.back();
        BoardingPass2 pass = runner.waitFor(BoardingPass2.class, 15000);
        assertTrue(AppRunner.texts(pass).toString(), AppRunner.texts(pass).contains("Boarded at: Market Square"));
        assertEquals(Collections.singletonList("Bus single Zone 2 (Adult)"), rides());
    }

    /** A mistake the stop picker checks: a name that is no stop is refused, and the picker stays open. */
    @Test
    public void unknownBusStopIsRefused() {
        // as the ride screen starts it before any location fix
        BusBoardingStationSelection stops = (BusBoardingStationSelection) runner.open(
                new Intent(app, BusBoardingStationSelection.class).putExtra("rideType", "Zone2"));
        runner.settle(1000);
        ((TextView) stops.findViewById(R.id.txt_search_station)).setText("Harbor Gate");
        stops.findViewById(R.id.start_ride_bus).performClick();
        assertTrue(AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Stop not found"));
        assertFalse(stops.isFinishing());
    }

    /** J20: the notification's action validates the beacon's ride through the service. */
    @Test
    public void notificationActionValidatesThroughService() throws Exception {
        buy(101, 2);
        Intent dev = new Intent(app, DevReceiver.class)
                .putExtra("testAction", "notification")
                .putExtra("title", "Ferry FERRY-1")
                .putExtra("text", "Board with a single ride?")
                .putExtra("ticketType", "single")
                .putExtra("beaconCode", 1001L)
                .putStringArrayListExtra("actions", new ArrayList<>(Arrays.asList("Pay now")));
        new DevReceiver().onReceive(app, dev);

        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(101);
        assertEquals("Pay now", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();

        BoardingPass2 pass = runner.waitFor(BoardingPass2.class, 10000);
        assertTrue(AppRunner.texts(pass).toString(), AppRunner.texts(pass).contains("Vehicle: FERRY-1"));
        assertEquals(1, rides().size());

        // a tap on the notification asks first: Pay validates the same ride
        shown.contentIntent.send();
        ConfirmSingleRideActivity confirm = runner.waitFor(ConfirmSingleRideActivity.class, 5000);
        confirm.findViewById(R.id.pay_button).performClick();
        assertTrue(runner.waitFor(BoardingPass2.class, 10000) != pass);
        assertEquals(2, rides().size());
    }
}
