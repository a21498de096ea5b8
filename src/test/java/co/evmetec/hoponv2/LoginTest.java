package co.evmetec.hoponv2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.evmetec.hoponui.DigitCodeWidget;
import co.evmetec.hoponv2.activities.CountrySearch;
import co.evmetec.hoponv2.activities.OnBoardingPreLogin;
import co.evmetec.hoponv2.activities.OnBoardingPrePayment;
import co.evmetec.hoponv2.activities.Ride;
import co.evmetec.hoponv2.activities.SMSLogin;
import co.evmetec.hoponv2.activities.SMSLogin2Stage1;
import co.evmetec.hoponv2.activities.SSOLogin;
import co.evmetec.hoponv2.activities.SSOSignUp;
import co.evmetec.hoponv2.activities.SmsLogin2Stage2;
import co.evmetec.hoponv2.activities.WebViewActivity;
import co.evmetec.hoponv2.database.entity.PassengerEntity;
import co.evmetec.hoponv2.preload.PreloadService;
import co.evmetec.network2.SecureStorageV2;
import stubs.backend.BackendStandIn;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        runner = new AppRunner();
        // a token another test stored must not make this one start logged in
        SecureStorageV2.getInstance(app).clearData();
        // the country database, loaded by Splash at every start
        PreloadService.startActionLoadDatabase(app, null, null);
        // Gives the queued country load time on the runner before any test opens a screen;
        // openLoginAndSendCode still polls in case it has not finished.
        runner.settle(500);
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J3: the intro's last page turns Skip into Done, which opens the phone entry. */
    @Test
    public void onboardingIntroLeadsToPhoneEntry() {
        runner.launch();
        // Blocks up to 10 seconds for the intro; with the token wiped in setUp, the app's normal
        // start leads here.
        OnBoardingPreLogin intro = runner.waitFor(OnBoardingPreLogin.class, 10000);
        ((ViewPager) intro.findViewById(R.id.container)).setCurrentItem(2);
        TextView skip = intro.findViewById(R.id.on_boarding_skip);
        assertEquals("Done", skip.getText().toString());
        skip.performClick();
        runner.waitFor(SMSLogin2Stage1.class, 3000);
    }

    /** J4: country picked, terms read and agreed, code sent and entered: token stored, then Ride. */
    @Test
    public void smsLoginStoresTokenAndOpensRide() throws Exception {
        SMSLogin login = openLoginAndSendCode("Austria", "06641234567");
        TextView countdown = login.findViewById(R.id.sms_will_arrive);
        // Right after sending, the label counts down in seconds.
        assertTrue(countdown.getText().toString().contains("seconds"));
        // Advances the main looper's clock by 45 seconds without real waiting, long enough for the
        // countdown to run out so the resend link shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(View.VISIBLE, login.findViewById(R.id.sms_resend).getVisibility());
        enterCode(login, backend.smsCode("43", "6641234567"));
        runner.waitFor(Ride.class, 15000);
        assertEquals("6641234567", me("phone"));
        assertEquals("436641234567", SecureStorageV2.getInstance(app).getUserIdentifier());
    }

    /** J4: a wrong code shows the server's error and stores no token. */
    @Test
    public void wrongSmsCodeShowsError() throws Exception {
        SMSLogin login = openLoginAndSendCode("Austria", "06647654321");
        String code = backend.smsCode("43", "6647654321");
        // Picks a code that is certain to differ from the real one: if the issued code is 1000,
        // 1001 is sent, otherwise 1000.
        enterCode(login, code.equals("1000") ? "1001" : "1000");
        DialogFragment error = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("hoDialogSingUpFail");
        assertEquals("Login failed", ((TextView) error.getView().findViewById(
                co.evmetec.hoponui.R.id.ho_alert_dialog_v2_title)).getText().toString());
        // After the failure the digit widget is emptied, ready for another try.
        assertEquals("", ((DigitCodeWidget) login.findViewById(R.id.digitCodeWidget)).getCode());
        // No token was stored, so me() cannot be used here; the check goes straight to secure
        // storage.
        assertNull(SecureStorageV2.getInstance(app).getToken());
        assertFalse(login.isFinishing());
    }

    /** J5: phone and terms, code on the second stage: token, passenger in Room, payment onboarding. */
    @Test
    public void twoStageSmsLoginOpensPaymentOnboarding() throws Exception {
        SMSLogin2Stage1 stage1 = (SMSLogin2Stage1) runner.open(new Intent(app, SMSLogin2Stage1.class));
        ((EditText) stage1.findViewById(R.id.login_phone_number)).setText("0151 2345678");
        agreeToTerms(stage1);
        stage1.findViewById(R.id.loginAskSendSms).performClick();
        clickDialog(stage1, "verifySms");
        SmsLogin2Stage2 stage2 = runner.waitFor(SmsLogin2Stage2.class, 5000);
        assertEquals("1512345678", stage2.getIntent().getStringExtra("extraPhoneNoPrefix"));
        enterCode(stage2, backend.smsCode("49", "1512345678"));
        runner.waitFor(OnBoardingPrePayment.class, 5000);
        assertEquals("1512345678", me("phone"));
        // Room's sync DAO call runs on a separate thread, because Room refuses queries on the main
        // thread by default.
        PassengerEntity passenger = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> ((EvmeTecApp) app).getDatabase().passengerDao().loadPassengerSync()).get();
        assertEquals("1512345678", passenger.getPhone());
    }

    /** J5 with the device turned while the send dialog is open: the code still goes to the number typed. */
    @Test
    public void twoStageSmsLoginSendsCodeAfterRotation() throws Exception {
        // Built through an ActivityController instead of runner.open, so that the test can
        // recreate the activity the way a rotation does.
        ActivityController<SMSLogin2Stage1> controller = Robolectric.buildActivity(SMSLogin2Stage1.class).setup();
        SMSLogin2Stage1 stage1 = controller.get();
        ((EditText) stage1.findViewById(R.id.login_phone_number)).setText("0151 2345679");
        for (int box : new int[]{R.id.termsMandatoryCheckBox1, R.id.termsMandatoryCheckBox2}) {
            stage1.findViewById(box).performClick();   // its document opens and is agreed to
            // Hands an OK result from the document screen straight back to stage one, which counts
            // as agreeing.
            shadowOf(stage1).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        }
        stage1.findViewById(R.id.loginAskSendSms).performClick();
        // Recreates the activity while the send dialog is showing; the fragment manager restores
        // the dialog by its tag on the new instance, and its positive button must still act on the
        // number typed before.
        stage1 = controller.recreate().get();
        clickDialog(stage1, "verifySms");
        SmsLogin2Stage2 stage2 = runner.waitFor(SmsLogin2Stage2.class, 5000);
        assertEquals("1512345679", stage2.getIntent().getStringExtra("extraPhoneNoPrefix"));
        // Ends the lifecycle of the controller-built activity by hand.
        controller.pause().stop().destroy();
    }

    /** J6: sign-up with e-mail, password and names, then the login it opens stores the token. */
    @Test
    public void emailSignUpLogsIn() throws Exception {
        SSOSignUp signUp = (SSOSignUp) runner.open(new Intent(app, SSOSignUp.class));
        ((EditText) signUp.findViewById(R.id.firstName)).setText("Anna");
        ((EditText) signUp.findViewById(R.id.lastName)).setText("Berg");
        ((EditText) signUp.findViewById(R.id.email)).setText("anna@example.org");
        ((EditText) signUp.findViewById(R.id.password)).setText("secret123");
        signUp.findViewById(R.id.termsCheck).performClick();
        signUp.findViewById(R.id.email_sign_in_button).performClick();
        // Sign-up first hands over to SSOLogin, which logs in with the new account and then opens
        // Ride within up to 15 seconds.
        runner.waitFor(SSOLogin.class, 5000);
        runner.waitFor(Ride.class, 15000);
        assertEquals("anna@example.org", me("email"));
    }

    /** A field of the passenger the backend knows by the token the app stored. */
    private String me(String field) throws Exception {
        // Uses whatever token the app last stored, so the answer is about the logged-in passenger
        // only after a login has succeeded.
        String token = SecureStorageV2.getInstance(app).getToken();
        return backend.call(token, "GET", "passengers/me", null).getAsJsonObject("data").get(field).getAsString();
    }

    /** SMSLogin up to the code entry: country from CountrySearch, phone, both terms, confirmed send. */
    private SMSLogin openLoginAndSendCode(String country, String phone) {
        SMSLogin login = (SMSLogin) runner.open(IntentManager2.createLoginIntent(app, true));
        TextView countryName = login.findViewById(R.id.countryName);
        // Polls up to 50 times at 100 ms, about 5 seconds, until the country database load from
        // setUp has filled in the name.
        for (int i = 0; i < 50 && countryName.length() == 0; i++) {
            runner.settle(100);
        }
        // Germany is shown before any country is picked.
        assertEquals("Germany", countryName.getText().toString());
        countryName.performClick();
        CountrySearch search = runner.waitFor(CountrySearch.class, 3000);
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.without_vehicle).getActionView()).setQuery(country, false);
        runner.settle(500);
        ListView list = search.findViewById(R.id.countryList);
        // The query must narrow the list to exactly one row, and that row is then tapped.
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        // Leaving the search screen returns the pick to SMSLogin.
        runner.back();
        runner.settle(1000);
        assertEquals(country, countryName.getText().toString());
        ((EditText) login.findViewById(R.id.login_phone_number)).setText(phone);
        agreeToTerms(login);
        login.findViewById(R.id.loginAskSendSms).performClick();
        // The send asks for confirmation in a dialog tagged verifySms, and its positive button
        // sends the code.
        clickDialog(login, "verifySms");
        runner.settle(1000);
        return login;
    }

    /** Ticks both boxes: each opens its document, which is agreed to. */
    private void agreeToTerms(Activity screen) {
        // Each tick opens its document in WebViewActivity; agreeing there and going back returns
        // to the screen with that box accepted.
        for (int box : new int[]{R.id.termsMandatoryCheckBox1, R.id.termsMandatoryCheckBox2}) {
            screen.findViewById(box).performClick();
            WebViewActivity terms = runner.waitFor(WebViewActivity.class, 3000);
            // The document must be loaded from the app's bundled assets, not from the network.
            assertTrue(shadowOf((android.webkit.WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl()
                    .startsWith("file:///android_asset/"));
            terms.findViewById(R.id.btn_agree).performClick();
            runner.back();
        }
        // Agreeing to both documents is what leaves the send button enabled.
        assertTrue(screen.findViewById(R.id.loginAskSendSms).isEnabled());
    }

    /**
     * Waits briefly for the dialog to attach, then presses its positive button; if no fragment has
     * the tag, the test fails with the tag as its message.
     */
    private void clickDialog(AppCompatActivity screen, String tag) {
        runner.settle(200);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        dialog.getView().findViewById(co.evmetec.hoponui.R.id.ho_alert_dialog_v2_button_positive).performClick();
    }

    /**
     * Types one character into each child EditText of the digit widget, so the code must be no
     * longer than the widget's child count; the settle then lets the app submit the code and
     * handle the answer.
     */
    private void enterCode(Activity screen, String code) {
        ViewGroup digits = screen.findViewById(R.id.digitCodeWidget);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) digits.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        runner.settle(1000);
    }
}
