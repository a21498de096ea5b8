package co.evmetec.hoponv2;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.evmetec.hoponv2.activities.OnBoardingPreLogin;
import co.evmetec.hoponv2.activities.Splash;
import co.evmetec.hoponv2.database.SMSProvider;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * J1: with no stored credentials the launcher start loads the country database and, the
     * onboarding flag being on, passes Splash to the onboarding intro.
     */
    @Test
    public void loggedOutStartOpensOnboarding() {
        AppRunner runner = new AppRunner();
        Activity first = runner.launch();
        assertTrue(first instanceof Splash);
        OnBoardingPreLogin onBoarding = runner.waitFor(OnBoardingPreLogin.class, 10000);
        assertTrue(AppRunner.texts(onBoarding).contains("Skip"));

        Cursor countries = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SMSProvider.CONTENT_URI, null, null, new String[]{"germany"}, null);
        assertTrue(countries.moveToFirst());
        countries.close();
    }
}
