/*
 * Robolectric tests that drive the account screens of the app: the drawer, logout, the profile
 * screen, and the payment method list and stepper. Each test runs against a BackendStandIn started
 * in setUp. AppRunner logs in and keeps the token, opens activities with runner.open and waits
 * with runner.settle. Checks read the views on screen and the backend's state through backend.call
 * with that token. cards() ties the two sides together: it asserts that the backend's payment
 * methods equal the app's Room table before it returns them.
 */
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
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * cards() casts this to EvmeTecApp, so the test application must be of that class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    /**
     * Every backend.call passes this token, so the test's own requests act for the passenger the
     * app is logged in as.
     */
    private String token;

    /** Logged in as the SMS login leaves it: token stored and handed to the client. */
    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        runner = new AppRunner();
        // Logs in against this backend with the given phone number and keeps the returned token.
        token = runner.logIn(backend, "1709876543");
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J10: the account rows follow the passenger and payment lists; each drawer item starts its screen. */
    @Test
    public void accountRowsAndDrawer() throws Exception {
        // With no card yet, the row offers to add one.
        Activity account = openAccount();
        assertEquals("Add a payment method", ((TextView) account.findViewById(R.id.payment_methods)).getText().toString());
        AppRunner.addCard(backend, token, "4111111111111111");
        // A new account activity is opened after addCard, instead of reading the old one again.
        account = openAccount();
        assertEquals("Payment methods", ((TextView) account.findViewById(R.id.payment_methods)).getText().toString());
        assertEquals("My profile", ((TextView) account.findViewById(R.id.profiles)).getText().toString());

        // Each pair is a menu id name and a pattern for the started activity. "Store[23]?" accepts
        // Store, Store2 or Store3. "Plans|MyTickets2" accepts either screen.
        String[][] screens = {{"nav_store", "Store[23]?"}, {"nav_plans", "Plans|MyTickets2"}, {"nav_travel_history", "TravelHistory"},
                {"nav_my_vehicles", "Vehicles"}, {"nav_my_profile", "MyProfile"}, {"nav_payment_methods", "AddPaymentMethod2"},
                {"nav_faq", "FAQ"}, {"nav_privacy_policy", "PrivacyPolicyActivity"}, {"nav_survey_link", "SurveyActivity"}};
        for (String[] screen : screens) {
            // Each item gets a new account screen. getIdentifier turns the name into the R.id
            // value and gives 0 for an unknown name.
            drawerItem(openAccount(), app.getResources().getIdentifier(screen[0], "id", app.getPackageName()));
            // getNextStartedActivity takes the oldest started intent not yet taken, so each round
            // sees what its own tap started. If nothing started, it returns null and getComponent
            // throws.
            Intent started = shadowOf(app).getNextStartedActivity();
            // String.matches must match the whole short name. nav_faq gives ".activities.(FAQ)",
            // which accepts only ".activities.FAQ".
            assertTrue(screen[0], started.getComponent().getShortClassName().matches("\\.activities\\.(" + screen[1] + ")"));
            // Only the FAQ and survey screens are also opened to check what they show.
            if (screen[1].equals("FAQ")) assertTrue(AppRunner.texts(runner.open(started)).contains("How do I buy tickets?"));
            if (screen[1].equals("SurveyActivity")) {
                WebView page = runner.open(started).findViewById(R.id.survey_webview);
                // The survey page must be the backend's base URL followed by "survey".
                assertEquals(backend.baseUrl() + "survey", shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    /** J11: logout from the drawer clears credentials, token and database and returns to Splash. */
    @Test
    public void logoutFromDrawer() throws Exception {
        Activity account = openAccount();
        // The file exists before logout, so the assertFalse below shows that logout removed it.
        assertTrue(app.getDatabasePath(HODatabase.DATABASE_NAME).exists());
        drawerItem(account, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(500);
        // reached() holds the activity names that were reached, and Splash must be among them.
        assertTrue(runner.reached().contains("Splash"));
        assertNull(SecureStorageV2.getInstance(app).getToken());
        assertFalse(app.getDatabasePath(HODatabase.DATABASE_NAME).exists());
        // A call through the app's client to me() gets 401, so the client holds no valid token
        // anymore.
        assertEquals(401, RestClientV2.getClient(app).api.me().execute().code());
    }

    /** J12: an edit with a new photo is uploaded and sent; after a reload a pending request is deleted. */
    @Test
    public void profileEditAndDeletePending() throws Exception {
        // Names profile 22 at the backend before the screen opens, so the names checked below come
        // from the server.
        backend.call(token, "PUT", "passengers/me/profiles/22", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        Activity profile = openProfile();
        assertTrue(AppRunner.texts(profile).containsAll(Arrays.asList("Adult", "Ann", "Lee", "Edit profile")));
        // The action button's first tap enters edit mode, and its second tap below saves.
        profile.findViewById(R.id.myProfileActionButton).performClick();
        // Child 1 is the last name field; child 0 is the first name, as the last test uses.
        RecyclerView fields = profile.findViewById(R.id.profileParameter);
        ((EditText) fields.getChildAt(1).findViewById(R.id.userEditText)).setText("Lee-Smith");
        // Granted before the tap so that the tap starts the activity whose result is faked below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.takePicture).performClick();
        File picked = new File(app.getFilesDir(), "face.jpg");
        // These bytes become the picked file and are later compared byte for byte with the
        // uploaded object.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 5, 6, 7, (byte) 0xFF, (byte) 0xD9};
        Files.write(picked.toPath(), bytes);
        // Answers the activity the tap started with RESULT_OK and the file's URI.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        profile.findViewById(R.id.myProfileActionButton).performClick();
        // Polls at most 100 times, settling 100 each time, and stops as soon as the save has
        // finished the activity.
        for (int i = 0; i < 100 && !profile.isFinishing(); i++) runner.settle(100);

        JsonObject me = backend.call(token, "GET", "passengers/me", null).getAsJsonObject("data");
        assertEquals("Lee-Smith", me.get("last_name").getAsString());
        String photo = me.get("photo_url").getAsString();
        // The last path segment of the photo URL is the object key under profile_images/. For
        // example, ".../abc.jpg" gives "profile_images/abc.jpg" in the hopon-users bucket.
        assertArrayEquals(bytes, backend.aws().object("hopon-users", "profile_images/" + photo.substring(photo.lastIndexOf('/') + 1)));
        // A newly opened screen must show the name the server saved.
        profile = openProfile();
        assertTrue(AppRunner.texts(profile).contains("Lee-Smith"));

        // a request made on another device: the push's broadcast reloads the screen
        backend.call(token, "PUT", "passengers/me/profiles/23", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"date_of_birth\":\"2001-05-14\",\"photo_url\":\"" + photo + "\",\"student_card_url\":\"" + photo + "\"}");
        // The profile activity stays open, so only this broadcast can make it reload.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("passengerUpdated"));
        runner.settle(1500);
        ((Spinner) profile.findViewById(R.id.profile_type_spinner)).setSelection(1);
        runner.settle(300);
        // Spinner index 1 shows the Student profile. Its request is pending, so the button offers
        // to delete it.
        assertTrue(AppRunner.texts(profile).containsAll(Arrays.asList("Student", "Delete request")));
        // With a pending request, the button opens the DialogAskDelete fragment looked up below.
        profile.findViewById(R.id.myProfileActionButton).performClick();
        runner.settle(300);
        ((DialogFragment) ((FragmentActivity) profile).getSupportFragmentManager().findFragmentByTag("DialogAskDelete"))
                .getDialog().findViewById(R.id.ho_alert_dialog_v2_button_positive).performClick();
        runner.settle(1500);
        // One profile left at the backend shows that the pending one was removed.
        assertEquals(1, backend.call(token, "GET", "passengers/me/profiles", null).getAsJsonArray("data").size());
    }

    /** J12: the phone turned while the profile still loads shows the profile once it is loaded. */
    @Test
    public void profileShownAfterTurnWhileLoading() throws Exception {
        backend.call(token, "PUT", "passengers/me/profiles/22", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        ActivityController<MyProfile> profile;
        // The screen's load request is made inside this block, so its answer can only arrive after
        // recreate.
        synchronized (AppRunner.backendLock(backend)) { // the stand-in answers once the screen is turned
            profile = Robolectric.buildActivity(MyProfile.class).setup();
            // recreate plays the turn: the first instance is destroyed while its request is still
            // pending.
            profile.recreate();
        }
        runner.settle(1500);
        // profile.get() is the recreated instance.
        assertTrue(AppRunner.texts(profile.get()).containsAll(Arrays.asList("Adult", "Ann", "Lee", "Edit profile")));
        // This activity was built outside the runner, so the test takes it through pause, stop and
        // destroy itself.
        profile.pause().stop().destroy();
    }

    /** J12: a name typed in edit mode survives the screen's reload and is saved. */
    @Test
    public void profileEditSurvivesReload() throws Exception {
        backend.call(token, "PUT", "passengers/me/profiles/22", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        Activity profile = openProfile();
        profile.findViewById(R.id.myProfileActionButton).performClick();
        RecyclerView fields = profile.findViewById(R.id.profileParameter);
        ((EditText) fields.getChildAt(0).findViewById(R.id.userEditText)).setText("Anna");
        // The reload comes while editing; the typed "Anna" must not be replaced by the server's
        // "Ann".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("passengerUpdated"));
        runner.settle(1500);
        profile.findViewById(R.id.myProfileActionButton).performClick();
        for (int i = 0; i < 100 && !profile.isFinishing(); i++) runner.settle(100);
        assertEquals("Anna", backend.call(token, "GET", "passengers/me", null).getAsJsonObject("data").get("first_name").getAsString());
    }

    /** J13: the star makes a card the default and a confirmed swipe deletes one, at the stand-in and in Room. */
    @Test
    public void paymentMethodsDefaultAndDelete() throws Exception {
        // Two cards. The expected strings below show the first one added as the default.
        AppRunner.addCard(backend, token, "4111111111111111");
        AppRunner.addCard(backend, token, "5555555555554444");
        Activity list = runner.open(new Intent(app, PaymentMethod2.class));
        runner.settle(1500);
        // The format is the public identifiers in id order, with * on the default. "[**** 1111*,
        // **** 4444]" means 1111 is the default.
        assertEquals("[**** 1111*, **** 4444]", cards());
        // The star on the 4444 row.
        row(list, "**** 4444").findViewById(R.id.defaultPaymentMethod).performClick();
        runner.settle(1500);
        assertEquals("[**** 1111, **** 4444*]", cards());

        RecyclerView items = list.findViewById(R.id.payment_method_items);
        View row = row(list, "**** 1111");
        // The swipe starts 10 px inside the right edge. For a width of 1000, x = 990.
        float x = items.getWidth() - 10f;
        // The vertical centre of the 1111 row, so every event lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        // Event times start at now and grow by 10 ms per move. UP at t+110 follows the last move
        // at t+100.
        long t = SystemClock.uptimeMillis();
        items.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move goes x/10 further left, so with x = 990 the steps are 99 px and move 10
            // reaches 0. The whole gesture is a right-to-left swipe.
            items.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        items.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        runner.settle(1000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(1500);
        // Only 4444 is left, still the default, both at the backend and in Room.
        assertEquals("[**** 4444*]", cards());
    }

    /**
     * J14: the stepper's fields are filled through their editors (a mistyped e-mail is refused there),
     * the payment page saves the card, and the new card shows in PaymentMethod2.
     */
    @Test
    public void addPaymentMethodThroughStepper() throws Exception {
        Activity list = runner.open(new Intent(app, PaymentMethod2.class));
        runner.settle(1000);
        list.findViewById(R.id.fab).performClick();
        AddPaymentMethod2 add = runner.waitFor(AddPaymentMethod2.class, 3000);
        // There is no tap between the edit calls: confirming one field opens the next editor, here
        // first name, last name, then e-mail.
        add.findViewById(R.id.filed_first_name).performClick();
        edit("Ann");
        edit("Lee");
        EditTextActivity email = runner.waitFor(EditTextActivity.class, 2000);
        ((EditText) email.findViewById(R.id.field_edit_text)).setText("ann.example.com");
        email.findViewById(R.id.next_field).performClick();
        // The refused address keeps the editor open with an error. The next edit call then types
        // into that same editor.
        assertFalse(email.isFinishing());
        assertEquals("Enter a valid e-mail address", ((EditText) email.findViewById(R.id.field_edit_text)).getError().toString());
        edit("ann@example.com");
        com.tsongkha.spinnerdatepicker.DatePickerDialog date = (com.tsongkha.spinnerdatepicker.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 2 is March.
        date.getDatePicker().updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(200);
        ListView genders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks item 1 of the gender list.
        genders.performItemClick(genders.getAdapter().getView(1, null, genders), 1, 1);
        runner.settle(200);
        stepButton(add).performClick();
        add.findViewById(R.id.filed_street_address).performClick();
        edit("Main Street 1");
        edit("Springfield");
        edit("12345");
        stepButton(add).performClick();

        PaymentWebActivity web = runner.waitFor(PaymentWebActivity.class, 3000);
        // submitForm gives back a URL. Handing it to the WebViewClient plays the page's return
        // navigation.
        String back = BackendStandIn.submitForm(web.getIntent().getStringExtra("url"), AppRunner.card("4111111111111111"));
        WebView page = web.findViewById(R.id.paymentWebView);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
        // Waits up to 8000 for the card list, which must then show the new card.
        PaymentMethod2 methods = runner.waitFor(PaymentMethod2.class, 8000);
        runner.settle(500);
        assertTrue(AppRunner.texts(methods).contains("**** 1111"));
    }

    /** J14: the payment page's return, seen both as a navigation and as a request, opens the card list once. */
    @Test
    public void paymentPageReturnOpensListOnce() throws Exception {
        // Creates the payment method at the backend directly to get the page's redirect_url,
        // without going through the stepper.
        String url = backend.call(token, "POST", "passengers/me/payment_methods",
                "{\"email\":\"rider@example.com\",\"first_name\":\"Ria\",\"last_name\":\"Rider\"}")
                .getAsJsonObject("data").get("redirect_url").getAsString();
        Activity web = runner.open(new Intent(app, PaymentWebActivity.class).putExtra("url", url));
        String back = BackendStandIn.submitForm(url, AppRunner.card("4111111111111111"));
        WebView page = web.findViewById(R.id.paymentWebView);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
        // Both hooks see the same return URL. The single PaymentMethod2 in reached() shows that
        // the second hook does not open the list again.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, AppRunner.request(back));
        runner.waitFor(PaymentMethod2.class, 8000);
        runner.settle(1000);
        assertEquals(1, java.util.Collections.frequency(runner.reached(), "PaymentMethod2"));
    }

    private Activity openAccount() {
        Activity account = runner.open(new Intent(app, AccountActivity.class));
        // Waits 1000 so the account rows reflect the current lists.
        runner.settle(1000);
        return account;
    }

    private Activity openProfile() {
        Activity profile = runner.open(new Intent(app, MyProfile.class));
        // Profile screens get 1500, more than the account screen.
        runner.settle(1500);
        return profile;
    }

    /** A tap on the drawer item, as NavigationView hands it to its listener. */
    private static void drawerItem(Activity host, int item) {
        ((NavigationView) host.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Types the value into the field editor open now and confirms it; the form below gets it back. */
    private void edit(String value) {
        EditTextActivity editor = runner.waitFor(EditTextActivity.class, 2000);
        ((EditText) editor.findViewById(R.id.field_edit_text)).setText(value);
        editor.findViewById(R.id.next_field).performClick();
        // A refused value leaves the editor open, so this fails the test instead of going on with
        // the wrong field.
        assertTrue(editor.isFinishing());
        runner.back();
    }

    /** The button of the stepper's open step. */
    private static View stepButton(Activity add) {
        ViewGroup form = add.findViewById(R.id.vertical_stepper_form);
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            // Returns the first visible Button child of the form.
            if (child instanceof android.widget.Button && child.getVisibility() == View.VISIBLE) return child;
        }
        throw new AssertionError("no step open");
    }

    /** The cards (* the default) at the stand-in, which must equal those in the app's Room database. */
    private String cards() {
        StringBuilder room = new StringBuilder();
        // Room rows are read in id order.
        Cursor c = ((EvmeTecApp) app).getDatabase().getOpenHelper().getReadableDatabase()
                .query("SELECT publicIdentifier, isDefault FROM payment_methods ORDER BY id");
        while (c.moveToNext()) room.append(room.length() == 0 ? "" : ", ").append(c.getString(0)).append(c.getInt(1) == 1 ? "*" : "");
        c.close();
        StringBuilder server = new StringBuilder();
        // The backend's list is read in the order it returns. Both sides use the same "id, id*"
        // format, so one equality checks content, order and default marks.
        for (com.google.gson.JsonElement e : backend.call(token, "GET", "passengers/me/payment_methods", null).getAsJsonArray("data")) {
            JsonObject pm = e.getAsJsonObject();
            server.append(server.length() == 0 ? "" : ", ").append(pm.get("public_identifier").getAsString())
                    .append(pm.get("is_default").getAsBoolean() ? "*" : "");
        }
        assertEquals(server.toString(), room.toString());
        return "[" + room + "]";
    }

    private static View row(Activity list, String identifier) {
        RecyclerView items = list.findViewById(R.id.payment_method_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            // contentEquals compares the String with the TextView's CharSequence without
            // converting it.
            if (identifier.contentEquals(((TextView) row.findViewById(R.id.paymentIdentifier)).getText())) return row;
        }
        throw new AssertionError(identifier + " not listed");
    }
}
