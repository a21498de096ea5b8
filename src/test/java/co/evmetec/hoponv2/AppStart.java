package co.evmetec.hoponv2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendStandIn;

/**
 * The start command (see README): starts the backend stand-in, then the app from its launcher with
 * Robolectric as the host, and prints every screen it reaches with its visible texts. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        try {
            AppRunner runner = new AppRunner();
            runner.print = true;
            runner.launch();
            runner.settle(Long.getLong("app.seconds", 8) * 1000);
            System.out.println("== screens reached: " + runner.reached());
        } finally {
            backend.stop();
        }
    }
}
