package co.evmetec.hoponv2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.evmetec.hoponv2.activities.Plans;
import co.evmetec.hoponv2.activities.TicketCode;
import co.evmetec.hoponv2.activities.TicketInfo;
import co.evmetec.hoponv2.activities.TravelHistory;
import co.evmetec.hoponv2.activities.Vehicle;
import co.evmetec.hoponv2.activities.Vehicles;
import co.evmetec.hoponv2.preload.PreloadService;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25-J28: plans, my tickets, travel history and vehicles, logged in as the SMS login leaves it. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        backend.setPaid(true);   // the tickets these tests need are paid
        runner = new AppRunner();
        token = logIn(backend, runner, "1705550101");
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J25: a ticket's Aztec code; a ticket waiting for its profile shows as valid once approved. */
    @Test
    public void plansShowCodeAndRefreshWhilePending() throws Exception {
        JsonObject ticket = buy(backend, token, 301);   // Ferry day pass, Adult
        requestStudent(backend, token);
        buy(backend, token, 402);                       // Monthly ferry pass, Student: waits
        Plans plans = (Plans) runner.open(IntentManager2.createTicketsIntent(app, false));
        runner.settle(1500);
        ExpandableListView list = plans.findViewById(R.id.subscriptions);
        list.expandGroup(1);   // Student
        runner.settle(100);
        assertTrue(AppRunner.texts(plans).contains("Waiting for the profile approval"));
        list.expandGroup(0);   // Adult
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        runner.settle(1000);
        DialogFragment code = (DialogFragment) plans.getSupportFragmentManager().findFragmentByTag("receiptQrDialog");
        assertEquals(ticket.get("encrypted_qr_data").getAsString(), AppRunner.aztec(code.getDialog().findViewById(R.id.receipt_qr_image)));
        code.dismiss();

        backend.decideProfile(token, 23, true);
        runner.settle(6000);   // the list refreshes every 5 s while a ticket is pending
        list.expandGroup(1);
        runner.settle(100);
        assertTrue(AppRunner.texts(plans).stream().anyMatch(t -> t.startsWith("Valid ")));
        assertFalse(AppRunner.texts(plans).contains("Waiting for the profile approval"));
    }

    /** J25: a code still being drawn when the passenger leaves the screen is not shown later, and nothing crashes. */
    @Test
    public void plansCodeDrawnAfterLeaving() throws Exception {
        buy(backend, token, 301);
        Plans plans = (Plans) runner.open(IntentManager2.createTicketsIntent(app, false));
        runner.settle(1500);
        List<Runnable> drawing = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(drawing::add);
        ExpandableListView list = plans.findViewById(R.id.subscriptions);
        list.expandGroup(0);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        ShadowPausedAsyncTask.overrideExecutor(null);
        runner.open(new Intent(app, TravelHistory.class));
        drawing.forEach(Runnable::run);
        runner.settle(500);
        assertEquals(1, drawing.size());
        assertNull(plans.getSupportFragmentManager().findFragmentByTag("receiptQrDialog"));
    }

    /** J26: MyTickets2 -> TicketInfo with the time left -> TicketCode with the ticket's Aztec code. */
    @Test
    public void myTicketsShowTimeLeftAndCode() throws Exception {
        JsonObject ticket = buy(backend, token, 301);
        Activity tickets = runner.open(IntentManager2.createTicketsIntent(app, true));
        runner.settle(1500);
        ExpandableListView list = tickets.findViewById(R.id.tickets2_expandable_list);
        list.expandGroup(0);   // Valid
        runner.settle(200);
        list.getChildAt(1).performClick();
        TicketInfo info = runner.waitFor(TicketInfo.class, 2000);
        runner.settle(500);
        assertTrue(AppRunner.texts(info).contains("Ferry day pass"));
        assertTrue(AppRunner.texts(info).stream().anyMatch(t -> t.matches("2[34]:\\d\\d")));   // 24 hours left
        shadowOf(info).clickMenuItem(R.id.action_show_ticket_barcode);
        TicketCode code = runner.waitFor(TicketCode.class, 2000);
        runner.settle(1000);
        assertEquals(ticket.get("encrypted_qr_data").getAsString(), AppRunner.aztec(code.findViewById(R.id.ticket_code_ticket_qr)));
    }

    /** J26: TicketInfo opens at the ticket tapped in MyTickets2, not at the first valid one. */
    @Test
    public void myTicketsOpenTheTappedTicket() throws Exception {
        buy(backend, token, 301);   // Ferry day pass
        buy(backend, token, 901);   // Bus 24 hours Zone 3, the newest
        Activity tickets = runner.open(IntentManager2.createTicketsIntent(app, true));
        runner.settle(1500);
        ExpandableListView list = tickets.findViewById(R.id.tickets2_expandable_list);
        list.expandGroup(0);   // Valid
        runner.settle(200);
        list.getChildAt(2).performClick();   // Ferry day pass, the second row by name
        TicketInfo info = runner.waitFor(TicketInfo.class, 2000);
        runner.settle(500);
        ViewPager pager = info.findViewById(R.id.container);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertTrue(AppRunner.texts(page.getView()).toString(), AppRunner.texts(page.getView()).contains("Ferry day pass"));
    }

    /** J27: a ride validated at the pier is listed in the travel history. */
    @Test
    public void travelHistoryListsARide() throws Exception {
        buy(backend, token, 101);   // Single ferry ride, Adult
        backend.call(token, "POST", "travel", "{\"detection_id\":2001}");
        Activity history = runner.open(new Intent(app, TravelHistory.class));
        runner.settle(1500);
        assertTrue(AppRunner.texts(history).containsAll(Arrays.asList("Single ferry ride", "North Pier", "Line F1")));
    }

    /**
     * J28: a vehicle found by plate is connected; a new one is added with its type and photo (the
     * mistake: "Add vehicle" before the photo is taken sends nothing); one is deleted.
     */
    @Test
    public void vehiclesConnectAddAndDelete() throws Exception {
        String other = backend.login("49", "1705550202");
        backend.call(other, "POST", "cars", "{\"car_params\":{\"license_plate\":\"HL-AB-12\",\"profile_id\":30,\"photo_url\":\"x\"}}");
        Vehicles vehicles = (Vehicles) runner.open(new Intent(app, Vehicles.class));
        Vehicle vehicle = search(vehicles, "hl-ab-12");
        vehicle.findViewById(R.id.vehicleSubmit).performClick();   // connect
        runner.settle(1000);
        assertTrue(vehicle.isFinishing());
        runner.back();
        runner.settle(1000);
        assertTrue(AppRunner.texts(vehicles).contains("HL-AB-12"));

        vehicle = search(vehicles, "HL-XY-9");   // not known: add it
        vehicle.findViewById(R.id.vehicleType).performClick();
        runner.settle(300);
        RecyclerView types = ((DialogFragment) vehicle.getSupportFragmentManager().findFragmentByTag("selectVehicleType"))
                .getDialog().findViewById(R.id.ho_alert_dialog_v2_recycler);
        types.getChildAt(1).performClick();   // Motorbike
        vehicle.findViewById(R.id.vehicleSubmit).performClick();
        runner.settle(1000);
        assertFalse(vehicle.isFinishing());
        assertEquals(1, cars().size());
        byte[] photo = pickPhoto(vehicle);
        vehicle.findViewById(R.id.vehicleSubmit).performClick();
        for (int i = 0; i < 50 && !vehicle.isFinishing(); i++) runner.settle(100);
        JsonObject added = cars().get(1).getAsJsonObject();
        assertEquals("Motorbike", added.get("profile_name").getAsString());
        String url = added.get("photo_url").getAsString();
        assertArrayEquals(photo, backend.aws().object("hopon-vehicles", url.substring(url.lastIndexOf('/') + 1)));

        runner.back();
        runner.settle(1000);
        ((RecyclerView) vehicles.findViewById(R.id.vehiclesRecycler)).getChildAt(0).performClick();
        vehicle = runner.waitFor(Vehicle.class, 2000);
        runner.settle(500);
        vehicle.findViewById(R.id.vehicleSubmit).performClick();   // delete
        runner.settle(300);
        ((DialogFragment) vehicle.getSupportFragmentManager().findFragmentByTag("hoDialogConfirmDelete"))
                .getDialog().findViewById(R.id.ho_alert_dialog_v2_button_positive).performClick();
        runner.settle(1000);
        assertEquals("HL-XY-9", cars().get(0).getAsJsonObject().get("license_plate").getAsString());
        assertEquals(1, cars().size());
    }

    // ------------------------------------------------------------------------------------------

    /** Logged in as the login screen leaves it, then preloaded as Splash does; returns the token. */
    static String logIn(BackendStandIn backend, AppRunner runner, String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = runner.logIn(backend, phone);
        PreloadService.startActionBaz(app, null, null);
        runner.settle(500);
        return token;
    }

    /** Buys one ticket of the price at the stand-in (first adding a card and the Adult profile). */
    static JsonObject buy(BackendStandIn backend, String token, long ticketPriceId) throws Exception {
        if (backend.call(token, "GET", "passengers/me/payment_methods", null).getAsJsonArray("data").size() == 0) {
            AppRunner.addCard(backend, token);
            backend.call(token, "PUT", "passengers/me/profiles/22", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        }
        return backend.call(token, "POST", "entities/me/entity_tickets", "{\"ticket_price_id\":" + ticketPriceId + "}")
                .getAsJsonObject("data").getAsJsonArray("tickets").get(0).getAsJsonObject();
    }

    /** A Student request, which waits for the back office. */
    static void requestStudent(BackendStandIn backend, String token) {
        backend.call(token, "PUT", "passengers/me/profiles/23", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"date_of_birth\":\"2001-05-14\",\"photo_url\":\"p.jpg\",\"student_card_url\":\"c.jpg\"}");
    }

    private JsonArray cars() {
        return backend.call(token, "GET", "passengers/me/cars", null).getAsJsonArray("data");
    }

    /** The + button, then the plate searched. */
    private Vehicle search(Vehicles vehicles, String plate) {
        runner.settle(1000);
        vehicles.findViewById(R.id.fab).performClick();
        Vehicle vehicle = runner.waitFor(Vehicle.class, 2000);
        runner.settle(500);
        ((EditText) vehicle.findViewById(R.id.licensePlate)).setText(plate);
        vehicle.findViewById(R.id.vehicleSearch).performClick();
        runner.settle(1000);
        return vehicle;
    }

    /** The photo step as a person does it: permissions granted, the picker returns a picture file. */
    private byte[] pickPhoto(Vehicle vehicle) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        vehicle.findViewById(R.id.vehicleImage).performClick();
        File picked = new File(app.getFilesDir(), "car.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(picked.toPath(), bytes);
        shadowOf(vehicle).receiveResult(shadowOf(vehicle).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        runner.settle(300);
        return bytes;
    }
}
