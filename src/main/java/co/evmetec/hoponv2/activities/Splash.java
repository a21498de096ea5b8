/*
 * Shows a splash screen while background preloading runs, then sends the user to onboarding, login
 * or the ride screen. onCreate starts a database preload through PreloadService and builds a
 * receiver for preload-result broadcasts. That receiver is registered in onResume and unregistered
 * in onPause, so results are handled only while the screen is in front. If stored credentials
 * exist, onResume starts another preload and leaves navigation to the receiver. Otherwise it plays
 * the reveal animation and calls next(). Feature flags from AppLaunchBase pick the destination
 * screen and the values passed to it.
 */
package co.evmetec.hoponv2.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.IntentManager2;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.preload.PreLoadTask;
import co.evmetec.hoponv2.preload.PreloadService;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.SecureStorageV2;

public class Splash extends AppCompatActivity {

    /**
     * splashContainer supplies the size for the reveal's center and radius, and splashView is the
     * view that gets revealed.
     */
    View splashContainer;
    View splashView;

    /**
     * Built in onCreate, because onResume registers them on every resume.
     */
    private IntentFilter preLoadIntentFilter;
    private PreLoadReceiver preLoadReceiver;

    @Override
    protected  void onResume() {
        super.onResume();

        // This registration is paired with the unregistration in onPause, so result broadcasts
        // sent while the screen is paused do not reach this receiver.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(preLoadReceiver, preLoadIntentFilter);

        if(isLoggedIn()) {
            // No animation is started on this path; the screen changes only when PreLoadReceiver
            // handles the preload result.
            PreloadService.startActionBaz(getApplicationContext(), null, null);
        }
        else {
            // show splash for 1 second then move to the next page
            animateAndDo(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(preLoadReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        splashContainer = findViewById(R.id.splashContainer);
        splashView = findViewById(R.id.splashView);

        preLoadReceiver = new PreLoadReceiver();
        preLoadIntentFilter = new IntentFilter("co.evmetec.action.PRELOAD_RESULT");

        // load database
        PreloadService.startActionLoadDatabase(getApplicationContext(), null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        preLoadReceiver = null;
    }

    /**
     * On API 21 and above, hides splashView, waits 1000 ms, shows it again, runs a circular reveal
     * and calls doRunnable from the animation's end listener. Below API 21 it calls doRunnable at
     * once, with no delay or animation.
     */
    private void animateAndDo(final Runnable doRunnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            splashView.setVisibility(View.INVISIBLE);
            splashContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashView.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // get the center for the clipping circle
                        int cx = splashContainer.getWidth() / 2;
                        int cy = splashContainer.getHeight() / 2;

                        // createCircularReveal needs a view attached to a window. When the view is
                        // detached, no animation starts, so doRunnable is not called from here.
                        if (splashView.isAttachedToWindow()) {
                            Animator anim = ViewAnimationUtils.createCircularReveal(splashView, cx, cy, 1.0F, splashContainer.getWidth());
                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    doRunnable.run();
                                }
                            });
                            anim.start();
                        }
                    }
                }
            }, 1000);
        }
        else
            doRunnable.run();
    }

    /**
     * Returns what hasCredentials reports, and false when SecureStorageV2 throws a
     * CredentialException.
     */
    private boolean isLoggedIn() {
        boolean isLoggedIn = false; // treat the user as logged out if the credentials can't be read
        try {
            SecureStorageV2 secureStorage = SecureStorageV2.getInstance(getBaseContext());
            isLoggedIn = secureStorage.hasCredentials();
        } catch (CredentialException e) {
            e.printStackTrace();
        }

        return isLoggedIn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Opens OnBoardingPreLogin when the onboarding flag is supported. Otherwise it opens the login
     * screen and passes whether SMS login is supported. It does not finish the splash.
     */
    private void next() {
        AppLaunchBase appLaunchBase = AppLaunchBase.getInstance(getBaseContext());
        if (appLaunchBase.isSupported("co.evmetec.v2.support.onboarding")) {
            Intent intent = new Intent(getBaseContext(), OnBoardingPreLogin.class);
            startActivity(intent);
        } else {
            Intent intent = IntentManager2.createLoginIntent(getBaseContext(), appLaunchBase.isSupported("co.evmetec.v2.support.smsLogin"));
            startActivity(intent);
        }
    }


    /**
     * Handles preload-result broadcasts. A non-zero load status leads to the ride screen, while a
     * zero status with why equal to 1 leads to next().
     */
    class PreLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("co.evmetec.action.PRELOAD_RESULT".equals(intent.getAction())) {
                // The result travels as a Parcelable extra under the same prefix as the action
                // name.
                final PreLoadTask.PreLoadResult preLoadResult = intent.getParcelableExtra("co.evmetec.extra.PRELOAD_RESULT");

                if (preLoadResult.getLoadStatus() != 0) {
                    // start the ride activity after the splash
                    animateAndDo(new Runnable() {
                        @Override
                        public void run() {
                            AppLaunchBase appLaunchBase = AppLaunchBase.getInstance(getBaseContext());
                            // The ride intent gets the preLoadCache support flag and the
                            // validation ride version, both read from AppLaunchBase.
                            Intent intent = IntentManager2.createRideIntent(getBaseContext(),
                                    appLaunchBase.isSupported("co.evmetec.v2.support.preLoadCache"),
                                    appLaunchBase.getVersion("co.evmetec.v2.validationRideVersion"));
                            startActivity(intent);
                        }
                    });
                }
                else {
                    // Any other why value with a zero status starts no animation and no
                    // navigation, so the splash stays on screen.
                    if (preLoadResult.why == 1) {
                        animateAndDo(new Runnable() {
                            @Override
                            public void run() {
                                // move to the next page
                                next();
                            }
                        });
                    }
                }
            }
        }
    }
}
