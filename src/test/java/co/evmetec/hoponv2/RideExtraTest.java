package co.evmetec.hoponv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.evmetec.hoponv2.activities.Ride;
import co.evmetec.network2.SecureStorageV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideExtraTest {

    private BackendStandIn backend;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        runner = new AppRunner();
        runner.print = true;
        String token = backend.login("49", "1701234567");
        SecureStorageV2 storage = SecureStorageV2.getInstance(RuntimeEnvironment.getApplication());
        storage.setToken(token);
        storage.setUserIdentifier("+491701234567");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void verbose() {
        Ride ride = (Ride) runner.open(new Intent(RuntimeEnvironment.getApplication(), Ride.class));
        shadowOf(Looper.getMainLooper()).idle();
        View detector = ride.findViewById(R.id.detectorView);
        detector.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) ride.getSupportFragmentManager().findFragmentByTag("dialogVerbose");
        System.out.println(AppRunner.texts(ride));
        java.util.List<String> out = new java.util.ArrayList<>();
        System.out.println(dialog.getDialog().getWindow().getDecorView());
        collect(dialog.getDialog().getWindow().getDecorView(), out);
        System.out.println(out);
        Intent log = new Intent(RuntimeEnvironment.getApplication(), DevReceiver.class).putExtra("testAction", "log");
        RuntimeEnvironment.getApplication().sendBroadcast(log);
        shadowOf(Looper.getMainLooper()).idle();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("DevReceiver")) System.out.println("LOG " + item.msg);
    }

    private static void collect(View view, java.util.List<String> out) {
        if (view instanceof android.widget.TextView) out.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }
}
