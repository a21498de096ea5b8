package co.evmetec.hoponv2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.evmetec.hoponv2.activities.*;
import co.evmetec.hoponv2.preload.PreloadService;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.RestClientV2;
import stubs.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class TkExploreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        runner = new AppRunner();
        runner.print = true;
        token = backend.login("49", "1701111111");
        SecureStorageV2.getInstance(app).setToken(token);
        RestClientV2.getClient(app).updateToken(token);
        PreloadService.startActionBaz(app, null, null);
        runner.settle(500);
    }

    @After
    public void tearDown() { backend.stop(); }

    void tryOpen(Class<?> c) {
        try {
            runner.open(new Intent(app, c));
            Activity a = runner.settle(2000);
            System.out.println("after settle: " + AppRunner.texts(a));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }

    @Test
    public void explore() throws Exception {
        String cls = System.getProperty("tk.screens", "Plans,MyTickets2,TravelHistory,Vehicles,Vehicle");
        for (String s : cls.split(",")) tryOpen(Class.forName("co.evmetec.hoponv2.activities." + s));
    }
}
