package co.evmetec.hoponv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import co.evmetec.hoponv2.activities.Store;
import co.evmetec.hoponv2.activities.Store2;
import co.evmetec.hoponv2.activities.Store3;
import co.evmetec.hoponv2.activities.StoreDetails;
import co.evmetec.hoponv2.activities.StoreRide2;
import co.evmetec.hoponv2.activities.StoreTicketDetails;
import co.evmetec.hoponv2.activities.TicketInfo;
import co.evmetec.hoponv2.activities.WebViewActivity;
import co.evmetec.hoponv2.fragments.SingleProfileTicket;
import co.evmetec.hoponv2.preload.PreloadService;
import co.evmetec.network2.v2.models.StorePlanV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private String token;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        runner = new AppRunner();
        // logged in as the login screen leaves it, then preloaded as Splash does
        token = runner.logIn(backend, "1701234567");
        PreloadService.startActionBaz(context, null, null);
        runner.settle(500);
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J22: a Bike row's info -> StoreTicketDetails; Passenger tab: a plan -> confirm -> bought; StoreDetails (no Maps host here) -> buy. */
    @Test
    public void storeBuysFromListAndDetails() throws Exception {
        addCard();
        Store store = (Store) runner.open(IntentManager2.createStoreIntent(context, 1));
        runner.settle(1500);
        assertTrue(AppRunner.texts(store).containsAll(Arrays.asList("Passenger", "Car", "Bike")));
        ListView bikes = page(store, 2).findViewById(R.id.storeList);
        bikes.getChildAt(0).findViewById(R.id.store_ticket_info).performClick();
        StoreTicketDetails info = runner.waitFor(StoreTicketDetails.class, 2000);
        assertTrue(AppRunner.texts(info).contains("Bicycle ferry crossing"));
        runner.back();
        ExpandableListView passenger = page(store, 0).findViewById(R.id.storeExpendableList);
        clickChild(passenger, 0, 1);
        runner.settle(300);
        clickDialog(store, "dialogAskPurchase");
        assertEquals("Ferry 10-ride card", lastTicket());

        // StoreDetails, as a build with the details screen opens it for a plan
        StorePlanV2 plan = (StorePlanV2) passenger.getExpandableListAdapter().getChild(0, 0);
        StoreDetails details = (StoreDetails) runner.open(new Intent(context, StoreDetails.class)
                .putExtra("singleProfileTicket", new SingleProfileTicket(plan, plan.ticketProfiles.get(0))));
        assertTrue(AppRunner.texts(details).contains("Single ferry ride"));
        details.findViewById(R.id.purchase_contract_button_container).performClick();
        runner.settle(300);
        clickDialog(details, "askPurchase");
        assertEquals("Single ferry ride was purchased", ShadowToast.getTextOfLatestToast());
        assertEquals("Single ferry ride", lastTicket());
    }

    /** J24 under the ride screen: a car plan is bought for the passenger's car (buyStoreMultiPlanForCar), and the ride screen stays. */
    @Test
    public void storeUnderRideBuysForTheCar() throws Exception {
        addCard();
        long car = backend.call(token, "POST", "cars", "{\"car_params\":{\"profile_id\":30,\"license_plate\":\"HL-CD-34\",\"photo_url\":\"x\"}}")
                .getAsJsonObject("data").get("id").getAsLong();
        runner.launch();
        StoreRide2 ride = runner.waitFor(StoreRide2.class, 20000);
        runner.settle(1500);
        clickChild(page(ride, 1).findViewById(R.id.storeExpendableList), 0, 0);   // Car: Vehicle ferry crossing
        runner.settle(300);
        clickDialog(ride, "dialogAskPurchase");
        JsonObject ticket = backend.call(token, "GET", "passengers/me/entity_tickets?with_cars=true", null)
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Vehicle ferry crossing", ticket.get("ticket_name").getAsString());
        assertEquals(car, ticket.get("owner_entity_id").getAsLong());
        assertFalse(ride.isFinishing());
    }

    /** J23: plans by zone -> start date -> buyStorePlans -> TicketInfo with the bought ticket. */
    @Test
    public void store2BuysWithStartDate() throws Exception {
        addCard();
        Store2 store = (Store2) runner.open(IntentManager2.createStoreIntent(context, 2));
        runner.settle(1500);
        clickChild(store.findViewById(R.id.store2_expandable_list), 2, 1);   // Zone3: Bus 24 hours Zone 3
        runner.settle(300);
        clickDialog(store, "dialogAskAskChooseDate");
        clickDialog(store, "dialogStoreDatePicker");
        TicketInfo tickets = runner.waitFor(TicketInfo.class, 3000);
        assertTrue(AppRunner.texts(tickets).contains("Bus 24 hours Zone 3"));
        assertEquals("Bus 24 hours Zone 3", lastTicket());
    }

    /** J24: promotion, Bike tab, a time-based plan: start date -> payment page in the WebView -> bought. */
    @Test
    public void store3PaysOnThePaymentPage() throws Exception {
        addCard();
        Store3 store = (Store3) runner.open(IntentManager2.createStoreIntent(context, 3));
        runner.settle(1500);
        assertTrue(AppRunner.texts(store).contains("Ferry day pass: unlimited crossings for 24 hours"));
        tap(page(store, 2).findViewById(R.id.storeList), 1);   // Bicycle season pass, 65 €
        clickDialog(store, "dialogAskPurchase");
        clickDialog(store, "dialogAskAskChooseDate");
        clickDialog(store, "dialogStoreDatePicker");
        WebViewActivity web = runner.waitFor(WebViewActivity.class, 3000);
        // the browser's part: the provider's page is filled in and its redirect reaches the app
        String redirect = BackendStandIn.submitForm(web.getIntent().getStringExtra("link"), Collections.emptyMap());
        WebView webView = web.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AppRunner.request(redirect));
        assertTrue(web.isFinishing());
        runner.back();
        assertEquals("Bicycle season pass was purchased", ShadowToast.getTextOfLatestToast());
        assertEquals("Bicycle season pass", lastTicket());
    }

    /**
     * The refusals: buying with no payment method offers to add one; with a card, the provider
     * (unpaid unless a test says paid) declines the charge and the decline shows. Nothing is bought.
     */
    @Test
    public void store3BuysNothingUnpaid() throws Exception {
        Store3 store = (Store3) runner.open(IntentManager2.createStoreIntent(context, 3));
        runner.settle(1500);
        tap(page(store, 2).findViewById(R.id.storeList), 0);
        clickDialog(store, "dialogAskPurchase");
        assertNotNull(find(store.getSupportFragmentManager(), "askAddPayment"));

        AppRunner.addCard(backend, token);
        tap(page(store, 2).findViewById(R.id.storeList), 0);
        clickDialog(store, "dialogAskPurchase");
        DialogFragment declined = (DialogFragment) find(store.getSupportFragmentManager(), "dialogError");
        assertEquals("[Payment declined, The payment provider declined the charge, OK]",
                AppRunner.texts(declined.getDialog().getWindow().getDecorView()).toString());
        assertNull(lastTicket());
    }

    /** A card on file, and payments that the provider accepts. */
    private void addCard() throws Exception {
        AppRunner.addCard(backend, token);
        backend.setPaid(true);
    }

    /** The name of the newest ticket the stand-in holds for the passenger, or null. */
    private String lastTicket() {
        JsonArray all = backend.call(token, "GET", "passengers/me/entity_tickets?with_cars=true", null).getAsJsonArray("data");
        return all.size() == 0 ? null : all.get(0).getAsJsonObject().get("ticket_name").getAsString();
    }

    /** The tab's page, brought on screen as a swipe would. */
    private View page(Activity store, int tab) {
        ViewPager pager = store.findViewById(R.id.storeViewPager);
        pager.setCurrentItem(tab, false);
        runner.settle(300);
        for (Fragment f : ((FragmentActivity) store).getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible() && f.getView() != null && f.getView().getParent() == pager) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + tab);
    }

    static void clickChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    private void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        runner.settle(300);
    }

    /** Taps the positive button of the dialog (or the date picker) shown under the tag. */
    private void clickDialog(FragmentActivity activity, String tag) {
        View dialog = find(activity.getSupportFragmentManager(), tag).getView();
        View ok = dialog.findViewById(R.id.ho_alert_dialog_v2_button_positive);
        (ok != null ? ok : dialog.findViewById(R.id.store_data_picker_positive)).performClick();
        runner.settle(1000);
    }

    static Fragment find(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        for (int i = 0; f == null && i < fm.getFragments().size(); i++) {
            f = find(fm.getFragments().get(i).getChildFragmentManager(), tag);
        }
        return f;
    }

}
