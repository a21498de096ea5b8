package co.evmetec.hoponv2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.evmetec.hoponv2.activities.Ride;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its users run it, with Robolectric as the host: the launcher activity is started
 * from the manifest's launcher intent, and every activity or service the app starts is created in
 * turn, while the main looper and the app's background work are given time to run.
 */
public class AppRunner {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<String> reached = new ArrayList<>();
    public boolean print;

    public AppRunner() {
        // a device always has an ANDROID_ID; Robolectric's settings start without one
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // as on a device, Bouncy Castle serves the PBE ciphers (the JDK's own wants 8-byte salts)
        java.security.Security.removeProvider("BC");
        java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
        // a device has one Application per process; Robolectric makes one per test, while the
        // singletons (lifecycle's AndroidViewModelFactory, the app's storages, clients, database,
        // cache) would keep the first test's: each test starts as a new process
        for (String name : SINGLETONS) {
            try {
                Class<?> cls = Class.forName(name);
                for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                            && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final String[] SINGLETONS = {
            "androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory",
            "co.evmetec.network2.SecureStorageV2", "co.evmetec.network2.HOPStorage",
            "co.evmetec.network2.v2.RestClientV2", "co.evmetec.network2.v2.RestClientIV2",
            "co.evmetec.data.AppLaunchBase", "co.evmetec.data.LocalData",
            "co.evmetec.cachemanager.HOCacheManager", "co.evmetec.hoponv2.DataRepository",
            "co.evmetec.hoponv2.database.HODatabase", "androidx.localbroadcastmanager.content.LocalBroadcastManager",
            "co.evmetec.bluestatus.BlueStatusHelper"};

    /**
     * Logs the passenger of this phone in at the backend stand-in and keeps the token as the app's
     * SMS login does (secure storage, user id, the client's token); returns the token.
     */
    public String logIn(stubs.backend.BackendStandIn backend, String phone) throws Exception {
        String token = backend.login("49", phone);
        co.evmetec.network2.SecureStorageV2.getInstance(app).setToken(token);
        co.evmetec.network2.SecureStorageV2.getInstance(app).setUserIdentifier("+49" + phone);
        co.evmetec.network2.v2.RestClientV2.getClient(app).updateToken(token);
        return token;
    }

    /** A card on file: the passenger fills in the stand-in's payment page as a browser would. */
    public static void addCard(stubs.backend.BackendStandIn backend, String token) throws Exception {
        addCard(backend, token, "4242424242424242");
    }

    /** The same with the card number given. */
    public static void addCard(stubs.backend.BackendStandIn backend, String token, String number) throws Exception {
        String page = backend.call(token, "POST", "passengers/me/payment_methods",
                "{\"email\":\"rider@example.com\",\"first_name\":\"Ria\",\"last_name\":\"Rider\"}")
                .getAsJsonObject("data").get("redirect_url").getAsString();
        stubs.backend.BackendStandIn.submitForm(page, card(number));
    }

    /** What the person types into the payment page's form. */
    public static java.util.Map<String, String> card(String number) {
        return Collections.singletonMap("card_number", number);
    }

    /** The request a WebView hands its client when the page redirects to the url. */
    public static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /** The app started logged in, with location allowed and Bluetooth on or off. */
    public Ride startRide(boolean bluetoothOn) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(bluetooth()).setEnabled(bluetoothOn);
        launch();
        return waitFor(Ride.class, 20000);
    }

    /** Plays the device: once the detection's scan is under way, the scanner hears the iBeacon of the ferry with this code. */
    public void hearBeacon(long code) {
        BluetoothAdapter adapter = bluetooth();
        settle(300);
        for (int i = 0; i < 50 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) {
            settle(100); // the scan starts once the detection is under way
        }
        // flags, then Apple's iBeacon frame: the app's UUID, major 0, minor = code, power -59
        String hex = String.format("0201061aff4c000215%s0000%04xc5", "1f4fb808e87a4e0f8d01bd9fc717d112", code);
        byte[] ad = new byte[hex.length() / 2];
        for (int i = 0; i < ad.length; i++) {
            ad[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad), -65, System.nanoTime());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothAdapter bluetooth() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The stand-in's state, which it holds while it answers: a test that holds it makes the answers wait. */
    public static Object backendLock(stubs.backend.BackendStandIn backend) throws Exception {
        java.lang.reflect.Field state = stubs.backend.BackendStandIn.class.getDeclaredField("backend");
        state.setAccessible(true);
        return state.get(backend);
    }

    /** Plays the device: the fused location provider reports a fix to the ride screen's callback. */
    public static void locate(Ride ride, double lat, double lon) throws Exception {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        Field callback = Ride.class.getDeclaredField("mLocationCalback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(ride)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
    }

    /** Reads the Aztec code the image view shows. */
    public static String aztec(View view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new AztecReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launcher);
    }

    /** Starts an activity as the app would and makes it the current screen. */
    public Activity open(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            // as on a device, the screen shown pauses before the next one starts, and stops once that
            // one shows; a screen that finished then goes away
            ActivityController<? extends Activity> previous = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            controllers.add(controller);
            reached.add(cls.getSimpleName());
            if (print) {
                System.out.println("== screen: " + cls.getName());
                for (String text : texts(controller.get())) {
                    System.out.println("   " + text);
                }
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app work for about the given time: the main looper runs its due messages, started
     * services run, and the activities started meanwhile are opened, one after another.
     */
    public Activity settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent service = shadowOf(app).getNextStartedService();
            while (service != null) {
                runService(service);
                service = shadowOf(app).getNextStartedService();
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                continue;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return current();
    }

    /** Settles until an activity of the given class is the current screen, or the time is out. */
    public <T extends Activity> T waitFor(Class<T> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        int from = Math.max(0, controllers.size() - 1);
        while (System.currentTimeMillis() < end) {
            settle(200);
            // the screen may have been passed through already (it opened the next one at once)
            for (int i = from; i < controllers.size(); i++) {
                if (cls.isInstance(controllers.get(i).get())) {
                    return cls.cast(controllers.get(i).get());
                }
            }
        }
        throw new AssertionError("did not reach " + cls.getSimpleName() + ", screens reached: " + reached);
    }

    /**
     * Closes the current screen (finished by the app, or left by the back key) and brings back the
     * one below it; when that one had started it for a result, it gets the result first, as on a device.
     */
    public Activity back() {
        ActivityController<? extends Activity> top = controllers.remove(controllers.size() - 1);
        Activity closed = top.get();
        if (!closed.isFinishing()) {
            closed.finish();
        }
        top.pause();
        ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
        below.restart();
        try {
            shadowOf(below.get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(),
                    shadowOf(closed).getResultIntent());
        } catch (NullPointerException e) {
            if (e.getMessage() == null || !e.getMessage().startsWith("No intent matches")) {
                throw e;
            }
            // not started for a result
        }
        below.resume();
        top.stop().destroy();
        reached.add(below.get().getClass().getSimpleName());
        return below.get();
    }

    /** An IntentService does its work on its own thread on a device: here it runs at once. */
    public void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes every screen still open, as the end of the process would, so that no window of this
     * test is laid out while the next one starts.
     */
    public void close() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).get().finish();
                controllers.get(i).destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity current() {
        return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
    }

    public List<String> reached() {
        return reached;
    }

    /** The texts a person sees on the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts a person sees in a view, e.g. a dialog's window. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
