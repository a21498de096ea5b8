package co.evmetec.hoponv2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.hoponv2.activities.OnBoardingPaymentMethod;
import co.evmetec.hoponv2.activities.OnBoardingPermissions;
import co.evmetec.hoponv2.activities.OnBoardingPreProfile;
import co.evmetec.hoponv2.activities.OnBoardingPrePayment;
import co.evmetec.hoponv2.activities.OnBoardingProfile;
import co.evmetec.hoponv2.activities.OnBoardingProfile2;
import co.evmetec.network2.v2.RestClientV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    /** A passenger just logged in: token stored and passenger cached as the app's SMS login does. */
    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        runner = new AppRunner();
        token = runner.logIn(backend, "1761234567");
        // Caches the passenger under keyPassenger with an expiry one day ahead (86400000 ms); the
        // passenger is fetched with the stored token through the app's own REST client.
        HOCacheManager.getInstance(app, RestClientV2.createGson()).syncPutInCache("keyPassenger",
                new Date(System.currentTimeMillis() + 86400000L), RestClientV2.getClient(app).api.me().execute().body().getData());
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J7: the card entered on the payment page is created at the stand-in and onboarding moves on. */
    @Test
    public void paymentMethodAddedThroughPaymentPage() throws Exception {
        Activity prePayment = runner.open(new Intent(app, OnBoardingPrePayment.class));
        prePayment.findViewById(R.id.on_boarding_post_payment_method).performClick();
        OnBoardingPaymentMethod screen = runner.waitFor(OnBoardingPaymentMethod.class, 5000);
        WebView webView = screen.findViewById(R.id.paymentWebView);
        for (int i = 0; i < 50 && !shadowOf(webView).getLastLoadedUrl().contains("payment_page"); i++) {
            runner.settle(100);
        }
        // the test plays the browser: the page's form is submitted and its redirect goes to the app
        String returnUrl = BackendStandIn.submitForm(shadowOf(webView).getLastLoadedUrl(), AppRunner.card("4111 1111 1111 1111"));
        assertNotNull(returnUrl);
        // Hands the redirect to the screen's WebViewClient the way the WebView would, which lets
        // the app see the return URL and move onboarding on.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, AppRunner.request(returnUrl));

        runner.waitFor(OnBoardingPreProfile.class, 5000);
        JsonObject method = backend.call(token, "GET", "passengers/me/payment_methods", null)
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("**** 1111", method.get("public_identifier").getAsString());
    }

    /** J7: the screen left while the card list still loads asks again on return and goes on to the payment page. */
    @Test
    public void paymentPageAfterLeavingWhileLoading() throws Exception {
        Activity screen;
        synchronized (AppRunner.backendLock(backend)) { // the stand-in answers once the passenger is back
            // While the lock is held, the screen's card-list request gets no answer, so the screen
            // is covered by another and shown again before that answer arrives.
            screen = runner.open(new Intent(app, OnBoardingPaymentMethod.class));
            runner.open(new Intent(app, OnBoardingPermissions.class));
            runner.back();
        }
        WebView webView = screen.findViewById(R.id.paymentWebView);
        // String.valueOf turns a URL not yet loaded, which is null, into the text null, so
        // contains can run before the first load.
        for (int i = 0; i < 50 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("payment_page"); i++) {
            runner.settle(100);
        }
        assertTrue(String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("payment_page"));
    }

    /** J8: details and a photo are sent; the photo is at the S3 stand-in under the key the profile names. */
    @Test
    public void profileSentWithPhoto() throws Exception {
        Activity preProfile = runner.open(new Intent(app, OnBoardingPreProfile.class));
        preProfile.findViewById(R.id.on_boarding_pre_profile_start).performClick();
        OnBoardingProfile profile = runner.waitFor(OnBoardingProfile.class, 5000);
        // Waits up to 5 seconds for the first-name field to carry a tag, which is taken as the
        // sign that the form is filled, before typing over it.
        for (int i = 0; i < 50 && profile.findViewById(R.id.firstName).getTag() == null; i++) {
            runner.settle(100);
        }
        ((EditText) profile.findViewById(R.id.firstName)).setText("Ada");
        ((EditText) profile.findViewById(R.id.lastName)).setText("Lovelace");
        ((EditText) profile.findViewById(R.id.email)).setText("ada@example.com");
        // Focusing the birth date field opens a DatePickerDialog, which is picked up below as the
        // latest dialog.
        profile.findViewById(R.id.birthDate).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March and the date sent reads 1990-03-05.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(100);
        profile.findViewById(R.id.action_next).performClick();

        OnBoardingProfile2 photo = runner.waitFor(OnBoardingProfile2.class, 5000);
        // Camera permission is granted first, so that the tap is not held up by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        photo.findViewById(R.id.takePicture).performClick();
        File picked = new File(app.getFilesDir(), "face.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(picked.toPath(), bytes);
        // Answers the activity that the tap started with the file's URI, as a camera or picker
        // would.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        photo.findViewById(R.id.action_done).performClick();
        // Finishing the profile leads to Splash; the 20 seconds cover the photo upload and the
        // profile send.
        runner.waitFor(co.evmetec.hoponv2.activities.Splash.class, 20000);

        JsonObject sent = backend.call(token, "GET", "passengers/me/profiles", null)
                .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("request_data");
        assertEquals("1990-03-05", sent.get("date_of_birth").getAsString());
        String photoUrl = sent.get("photo_url").getAsString();
        // The object key is the URL's last path segment; the URL must end in the hopon-users
        // bucket and profile_images folder followed by that key.
        String key = photoUrl.substring(photoUrl.lastIndexOf('/') + 1);
        assertTrue(photoUrl.endsWith("/hopon-users/profile_images/" + key));
        assertArrayEquals(bytes, backend.aws().object("hopon-users", "profile_images/" + key));
    }

    /** J9: location and audio are asked; the answer leads to Splash. */
    @Test
    public void permissionsAskedThenSplash() {
        Activity permissions = runner.open(new Intent(app, OnBoardingPermissions.class));
        permissions.findViewById(R.id.action_ok).performClick();
        // Reads the permissions the screen asked for in its last request.
        List<String> asked = Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        // Answers that request with the first permission granted (0) and the second denied (-1).
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode,
                asked.toArray(new String[0]), new int[]{0, -1});
        runner.settle(300);
        // A partial grant still leads on to Splash.
        assertTrue(runner.reached().contains("Splash"));
    }

}
