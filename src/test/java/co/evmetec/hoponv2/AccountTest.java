package co.evmetec.hoponv2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import co.evmetec.hoponv2.activities.AccountActivity;
import co.evmetec.hoponv2.activities.AddPaymentMethod2;
import co.evmetec.hoponv2.activities.EditTextActivity;
import co.evmetec.hoponv2.activities.MyProfile;
import co.evmetec.hoponv2.activities.PaymentMethod2;
import co.evmetec.hoponv2.activities.PaymentWebActivity;
import co.evmetec.hoponv2.database.HODatabase;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    /** A logged-out app (as after logout), then logged in as the SMS login leaves it. */
    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        runner = new AppRunner();
        runner.print = true;
        ((EvmeTecApp) app).logout();
        token = backend.login("49", "1709876543");
        SecureStorageV2.getInstance(app).setToken(token);
        SecureStorageV2.getInstance(app).setUserIdentifier("+491709876543");
        RestClientV2.getClient(app).updateToken(token);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** J10: the account rows follow the payment list; each drawer item starts its screen. */
    @Test
    public void accountRowsAndDrawer() throws Exception {
        assertTrue(AppRunner.texts(openAccount()).contains("Add a payment method"));
        addCard("4111111111111111");
        Activity account = openAccount();
        assertTrue(AppRunner.texts(account).contains("Payment methods"));
        ((TextView) account.findViewById(R.id.payment_methods)).performClick();
        assertEquals(PaymentMethod2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Map<Integer, String> screens = new LinkedHashMap<>();
        screens.put(R.id.nav_store, "Store[23]?");
        screens.put(R.id.nav_plans, "Plans|MyTickets2");
        screens.put(R.id.nav_travel_history, "TravelHistory");
        screens.put(R.id.nav_my_vehicles, "Vehicles");
        screens.put(R.id.nav_my_profile, "MyProfile");
        screens.put(R.id.nav_payment_methods, "AddPaymentMethod2");
        screens.put(R.id.nav_faq, "FAQ");
        screens.put(R.id.nav_privacy_policy, "PrivacyPolicyActivity");
        screens.put(R.id.nav_survey_link, "SurveyActivity");
        for (Map.Entry<Integer, String> e : screens.entrySet()) {
            drawerItem(openAccount(), e.getKey());
            Intent started = shadowOf(app).getNextStartedActivity();
            assertTrue(started.getComponent().getClassName().matches("co\\.evmetec\\.hoponv2\\.activities\\.(" + e.getValue() + ")"));
            if (e.getKey() == R.id.nav_faq) assertTrue(AppRunner.texts(runner.open(started)).contains("How do I buy tickets?"));
            if (e.getKey() == R.id.nav_privacy_policy) assertTrue(AppRunner.texts(runner.open(started)).contains("Privacy policy"));
            if (e.getKey() == R.id.nav_survey_link) {
                WebView page = runner.open(started).findViewById(R.id.survey_webview);
                assertEquals(backend.baseUrl() + "survey", shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    /** J11: logout from the drawer clears credentials, token and database and returns to Splash. */
    @Test
    public void logoutFromDrawer() throws Exception {
        Activity account = openAccount();
        assertTrue(app.getDatabasePath(HODatabase.DATABASE_NAME).exists());
        drawerItem(account, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(500);
        assertTrue(runner.reached().contains("Splash"));
        assertEquals(null, SecureStorageV2.getInstance(app).getToken());
        assertFalse(app.getDatabasePath(HODatabase.DATABASE_NAME).exists());
        assertEquals(401, RestClientV2.getClient(app).api.me().execute().code());
    }

    /** J12: an edit with a new photo is uploaded and sent; a pending request is deleted after a reload. */
    @Test
    public void profileEditAndDeletePending() throws Exception {
        backend.call(token, "PUT", "passengers/me/profiles/22", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        Activity profile = openProfile();
        assertTrue(AppRunner.texts(profile).containsAll(java.util.Arrays.asList("Adult", "Ann", "Lee", "Edit profile")));
        profile.findViewById(R.id.myProfileActionButton).performClick();
        RecyclerView fields = profile.findViewById(R.id.profileParameter);
        ((EditText) fields.getChildAt(1).findViewById(R.id.userEditText)).setText("Lee-Smith");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.takePicture).performClick();
        File picked = new File(app.getFilesDir(), "face.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 5, 6, 7, (byte) 0xFF, (byte) 0xD9};
        Files.write(picked.toPath(), bytes);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        profile.findViewById(R.id.myProfileActionButton).performClick();
        for (int i = 0; i < 100 && !profile.isFinishing(); i++) runner.settle(100);

        JsonObject me = backend.call(token, "GET", "passengers/me", null).getAsJsonObject("data");
        assertEquals("Lee-Smith", me.get("last_name").getAsString());
        String photo = me.get("photo_url").getAsString();
        assertArrayEquals(bytes, backend.aws().object("hopon-users", "profile_images/" + photo.substring(photo.lastIndexOf('/') + 1)));
        profile = openProfile();
        assertTrue(AppRunner.texts(profile).contains("Lee-Smith"));

        // a request made elsewhere arrives with the push; the screen reloads and offers to delete it
        backend.call(token, "PUT", "passengers/me/profiles/23", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"date_of_birth\":\"2001-05-14\",\"photo_url\":\"" + photo + "\",\"student_card_url\":\"" + photo + "\"}");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("passengerUpdated"));
        runner.settle(1500);
        ((Spinner) profile.findViewById(R.id.profile_type_spinner)).setSelection(1);
        runner.settle(300);
        assertTrue(AppRunner.texts(profile).containsAll(java.util.Arrays.asList("Student", "Delete request")));
        profile.findViewById(R.id.myProfileActionButton).performClick();
        runner.settle(300);
        ((DialogFragment) ((FragmentActivity) profile).getSupportFragmentManager().findFragmentByTag("DialogAskDelete"))
                .getDialog().findViewById(R.id.ho_alert_dialog_v2_button_positive).performClick();
        runner.settle(1500);
        assertEquals(1, backend.call(token, "GET", "passengers/me/profiles", null).getAsJsonArray("data").size());
    }

    /** J13: the star makes a card the default and a confirmed swipe deletes one, at the stand-in and in Room. */
    @Test
    public void paymentMethodsDefaultAndDelete() throws Exception {
        addCard("4111111111111111");
        addCard("5555555555554444");
        Activity list = runner.open(new Intent(app, PaymentMethod2.class));
        runner.settle(1500);
        row(list, "**** 4444").findViewById(R.id.defaultPaymentMethod).performClick();
        runner.settle(1500);
        assertEquals("[**** 4444]", cards(true).toString());
        assertEquals("[**** 4444]", roomCards(true).toString());

        swipeLeft(list.findViewById(R.id.payment_method_items), row(list, "**** 1111"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(1500);
        assertEquals("[**** 4444]", cards(false).toString());
        assertEquals("[**** 4444]", roomCards(false).toString());
    }

    /**
     * J14: the stepper's fields are filled through their editors (a mistyped e-mail is refused there),
     * the payment page saves the card and the new card shows in PaymentMethod2.
     */
    @Test
    public void addPaymentMethodThroughStepper() throws Exception {
        Activity list = runner.open(new Intent(app, PaymentMethod2.class));
        runner.settle(1000);
        list.findViewById(R.id.fab).performClick();
        AddPaymentMethod2 add = runner.waitFor(AddPaymentMethod2.class, 3000);
        add.findViewById(R.id.filed_first_name).performClick();
        edit(add, "Ann");
        edit(add, "Lee");
        EditTextActivity email = runner.waitFor(EditTextActivity.class, 2000);
        ((EditText) email.findViewById(R.id.field_edit_text)).setText("ann.example.com");
        email.findViewById(R.id.next_field).performClick();
        assertFalse(email.isFinishing());
        assertEquals("Enter a valid e-mail address", ((EditText) email.findViewById(R.id.field_edit_text)).getError().toString());
        edit(add, "ann@example.com");
        com.tsongkha.spinnerdatepicker.DatePickerDialog date = (com.tsongkha.spinnerdatepicker.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(200);
        ListView genders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        genders.performItemClick(genders.getAdapter().getView(1, null, genders), 1, 1);
        runner.settle(200);
        text(add, "Next").performClick();
        add.findViewById(R.id.filed_street_address).performClick();
        edit(add, "Main Street 1");
        edit(add, "Springfield");
        edit(add, "12345");
        text(add, "Continue to card details").performClick();

        PaymentWebActivity web = runner.waitFor(PaymentWebActivity.class, 3000);
        Map<String, String> card = new HashMap<>();
        card.put("card_number", "4111111111111111");
        card.put("expiry", "12/39");
        card.put("cvc", "123");
        String back = BackendStandIn.submitForm(web.getIntent().getStringExtra("url"), card);
        WebView view = web.findViewById(R.id.paymentWebView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(back));
        PaymentMethod2 methods = runner.waitFor(PaymentMethod2.class, 8000);
        runner.settle(500);
        assertTrue(AppRunner.texts(methods).contains("**** 1111"));
        assertEquals("[**** 1111]", cards(false).toString());
    }

    // ------------------------------------------------------------------------------------------

    private Activity openAccount() {
        Activity account = runner.open(new Intent(app, AccountActivity.class));
        runner.settle(1000);
        return account;
    }

    private Activity openProfile() {
        Activity profile = runner.open(new Intent(app, MyProfile.class));
        runner.settle(1500);
        return profile;
    }

    /** A tap on the drawer item, as NavigationView hands it to its listener. */
    private static void drawerItem(Activity host, int item) {
        ((NavigationView) host.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Types the value into the field editor that is open now, confirms it and hands its result back. */
    private void edit(Activity requester, String value) {
        runner.settle(200);
        EditTextActivity editor = (EditTextActivity) runner.current();
        ((EditText) editor.findViewById(R.id.field_edit_text)).setText(value);
        editor.findViewById(R.id.next_field).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(requester).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private void addCard(String number) throws Exception {
        JsonObject data = backend.call(token, "POST", "passengers/me/payment_methods",
                "{\"email\":\"ann@example.com\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}").getAsJsonObject("data");
        Map<String, String> card = new HashMap<>();
        card.put("card_number", number);
        card.put("expiry", "12/39");
        card.put("cvc", "123");
        assertNotNull(BackendStandIn.submitForm(data.get("redirect_url").getAsString(), card));
    }

    /** The stand-in's cards (only the default one if onlyDefault). */
    private List<String> cards(boolean onlyDefault) {
        List<String> out = new ArrayList<>();
        JsonArray data = backend.call(token, "GET", "passengers/me/payment_methods", null).getAsJsonArray("data");
        for (int i = 0; i < data.size(); i++) {
            JsonObject pm = data.get(i).getAsJsonObject();
            if (!onlyDefault || pm.get("is_default").getAsBoolean()) out.add(pm.get("public_identifier").getAsString());
        }
        return out;
    }

    /** The cards in the app's Room database (only the default one if onlyDefault). */
    private List<String> roomCards(boolean onlyDefault) {
        List<String> out = new ArrayList<>();
        Cursor c = ((EvmeTecApp) app).getDatabase().getOpenHelper().getReadableDatabase()
                .query("SELECT publicIdentifier, isDefault FROM payment_methods ORDER BY id");
        while (c.moveToNext()) {
            if (!onlyDefault || c.getInt(1) == 1) out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    private static View row(Activity list, String identifier) {
        RecyclerView items = list.findViewById(R.id.payment_method_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (identifier.equals(((TextView) row.findViewById(R.id.paymentIdentifier)).getText().toString())) return row;
        }
        throw new AssertionError(identifier + " not listed");
    }

    /** A finger drags the row to the left across the list and lifts. */
    private void swipeLeft(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 5f, y, 0));
        runner.settle(1000);
    }

    private static View text(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        if (found.isEmpty()) throw new AssertionError("no \"" + text + "\" on " + AppRunner.texts(activity));
        return found.get(0);
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    private static WebResourceRequest request(final String url) {
        assertNotNull(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
