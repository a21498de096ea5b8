/*
 * Application subclass that sets up process-wide services when the app starts and hands out shared
 * objects afterwards. onCreate creates a single AppExecutors, then initializes crash reporting,
 * time-zone data, OneSignal push, analytics and the hourly Bluetooth reporter and its alarms. If
 * stored credentials exist, the user identifier is attached to crash reports. getDatabase,
 * getRepository and getRestClient delegate to singletons, and the database is built on the shared
 * executors. logout clears secure and plain storage, blanks the REST client's token and then
 * clears the repository.
 */
package co.evmetec.hoponv2;

import androidx.multidex.MultiDexApplication;

import co.evmetec.bluestatus.BlueAlarms;
import co.evmetec.bluestatus.BlueReporter;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.common.HOPushManager;
import co.evmetec.hoponv2.database.HODatabase;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.HOPStorage;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.onesignal.OneSignal;

public class EvmeTecApp extends MultiDexApplication {

    /**
     * Created once in onCreate; getDatabase passes it to HODatabase and getAppExecuters returns
     * the same instance.
     */
    private AppExecutors mAppExecutors;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppExecutors = new AppExecutors();
        // The crash manager is set up before the credentials block below, because that block logs
        // its failures through HOCrashManager.getInstance().
        HOCrashManager.init(new HOCrashlytics());
        AndroidThreeTen.init(this);

        OneSignal.startInit(getApplicationContext()).init();

        HOPushManager.init(new HOPush());

        // A failure while reading credentials is printed and logged, and startup goes on without a
        // user ID on crash reports.
        try {
            if (SecureStorageV2.getInstance(getBaseContext()).hasCredentials()) {
                FirebaseCrashlytics.getInstance().setUserId(SecureStorageV2.getInstance(getBaseContext()).getUserIdentifier());
            }
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
        HOAnalyticManager.init(new HOAnalyticsV2(this));

        // Bluetooth on/off is recorded per hour and yesterday's day (6-22, in four ranges) is
        // reported each morning.
        BlueReporter.init(this, new HOBlueReporter(this), new BlueReporter.BlueSettings(6, 22, 4));
        BlueAlarms.setAlarms(this);
    }

    public HODatabase getDatabase() {
        return HODatabase.getInstance(this, mAppExecutors);
    }

    public DataRepository getRepository() {
        return DataRepository.getInstance(this);
    }

    public AppExecutors getAppExecuters() {
        return mAppExecutors;
    }


    /**
     * Returns null when RestClientV2 throws CredentialException, so every caller must check for
     * null, as logout does.
     */
    public RestClientV2 getRestClient() {
        try {
            return RestClientV2.getClient(getApplicationContext());
        } catch (CredentialException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each step runs even if an earlier one fails: a CredentialException from secure storage is
     * only printed, and the repository is cleared last in every case.
     */
    public void logout() {
        try {
            SecureStorageV2.getInstance(getApplicationContext()).clearData();
        } catch (CredentialException e) {
            e.printStackTrace();
        }
        HOPStorage.getInstance(getApplicationContext()).clearData();
        RestClientV2 restClient = getRestClient();
        if (restClient != null) {
            // Blanks the token held by the shared client when one could be obtained.
            restClient.updateToken("");
        }
        getRepository().clearRepository(getApplicationContext());

    }

}
