package co.evmetec.hoponv2;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import co.evmetec.hoponv2.database.entity.LocalStateEntity;
import co.evmetec.hoponv2.database.entity.PassengerEntity;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The repository's Room round trip: server data into Room and back out as the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class DataRepositoryTest {

    private final EvmeTecApp app = (EvmeTecApp) RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        String token = new AppRunner().logIn(backend, "1705550202");
        // an approved Adult profile and a card on file
        backend.call(token, "PUT", "passengers/me/profiles/22", "{\"first_name\":\"Ria\",\"last_name\":\"Rider\"}");
        AppRunner.addCard(backend, token);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void roomRoundTrip() throws Exception {
        DataRepository repository = app.getRepository();

        PassengerEntity passenger = await(repository.loadPassenger(), p -> p != null && "1705550202".equals(p.getPhone()));
        assertEquals("Ria", passenger.getFirstName());
        List<PassengerProfileEntity> profiles = await(repository.loadPassengerProfiles(), l -> l != null && !l.isEmpty());
        assertEquals("Adult", PassengerProfileEntity.getApprovedProfile(profiles).getProfileName());

        // a card just being added (as the payment page stores it) and one left from a minute ago
        repository.addPaymentMethod(pending(Integer.MAX_VALUE, System.currentTimeMillis()));
        repository.addPaymentMethod(pending(Integer.MAX_VALUE - 1, System.currentTimeMillis() - 60000));
        inBackground(() -> {
            repository.refreshPaymentMethodsSync();
            return null;
        });
        // the server's card and the recent pending one stay; the old pending one is gone
        List<PaymentMethodEntity> methods = await(repository.loadPaymentMethods(), l -> l != null && l.size() == 2);
        Map<Integer, PaymentMethodEntity> byType = new HashMap<>();
        for (PaymentMethodEntity method : methods) {
            byType.put(method.getPaymentMethodTypeId(), method);
        }
        assertEquals(Integer.MAX_VALUE, byType.get(99).getId());
        assertEquals("unknown", byType.get(1).getCardIssuer().cardInternalName);

        LocalStateEntity state = inBackground(() -> app.getDatabase().localStateDao().loadStateSync("passenger"));
        assertNotNull(state.getLastUpdated());
        assertFalse(state.getUpdateRequired());
    }

    private static PaymentMethodEntity pending(int id, long createdAt) {
        PaymentMethodEntity entity = new PaymentMethodEntity();
        entity.setId(id);
        entity.setPublicIdentifier("in process");
        entity.setPaymentMethodTypeId(99);
        entity.setLocalCreatedAt(createdAt);
        return entity;
    }

    /** Runs on the app's disk thread, after the disk work queued so far, as the app's callers do. */
    private <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        app.getAppExecuters().diskIO().execute(task);
        return task.get();
    }

    /** Observes as a screen would, until the value satisfies the check. */
    private static <T> T await(LiveData<T> data, Predicate<T> check) throws InterruptedException {
        data.observeForever(value -> { });
        for (int i = 0; i < 200 && !check.test(data.getValue()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no value came", check.test(data.getValue()) ? data.getValue() : null);
        return data.getValue();
    }
}
