package co.evmetec.hoponv2;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.onesignal.NotificationExtenderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.hoponv2.activities.MyProfile;
import co.evmetec.hoponv2.activities.Store2;
import co.evmetec.hoponv2.activities.TicketInfo;
import co.evmetec.hoponv2.preload.PreloadService;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;
import stubs.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29-J31: push events, the ticket and profile reload alarms, the Bluetooth status report. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private BackendStandIn backend;
    private AppRunner runner;
    private String token;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        backend.setPaid(true);   // the tickets these tests need are paid
        runner = new AppRunner();
        token = TicketsTest.logIn(backend, runner, "1705550303");
    }

    @After
    public void tearDown() {
        runner.close();
        backend.stop();
    }

    /** J29: payment_methods, my_tickets and passenger pushes update Room and the cache and are broadcast. */
    @Test
    public void pushEventsRefreshRoomAndCache() throws Exception {
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        for (String action : new String[]{"paymentCreated", "ticketUpdated", "passengerUpdated"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
        long ticket = TicketsTest.buy(backend, token, 301).get("entity_ticket_id").getAsLong();
        push("{\"item\":\"payment_methods\",\"event\":\"created\"}");
        push("{\"item\":\"my_tickets\",\"event\":\"updated\",\"itemId\":" + ticket + "}");
        backend.call(token, "PUT", "passengers/me", "{\"first_name\":\"Bea\"}");
        push("{\"item\":\"passenger\",\"event\":\"updated\"}");
        runner.settle(1000);

        assertEquals("[paymentCreated, ticketUpdated, passengerUpdated]", heard.toString());
        assertEquals("**** 4242", room("SELECT publicIdentifier FROM payment_methods"));
        assertEquals(ticket, cache().syncFetchFromCache("myTicketsKey", true, PlansResponseBodyV2.class).getData().get(0).entityTicketID);
        assertEquals("Bea", cache().syncFetchFromCache("keyPassenger", true, PassengerV2.class).firstName);
        assertEquals("Bea", room("SELECT firstName FROM passengers WHERE firstName = 'Bea'"));
    }

    /**
     * J30: a Store2 purchase sets the 15-minute ticket reload, leaving MyProfile with a pending
     * request sets the profile reload; both run on while the Student request is pending and stop
     * once it is approved, with the approved ticket and profile in the cache.
     */
    @Test
    public void reloadAlarmsRunWhilePending() throws Exception {
        TicketsTest.requestStudent(backend, token);
        TicketsTest.buy(backend, token, 402);   // Monthly ferry pass, Student: waits for the approval
        runner.open(new Intent(app, MyProfile.class));
        runner.settle(1500);
        Store2 store = (Store2) runner.open(IntentManager2.createStoreIntent(app, 2));
        runner.settle(1500);
        StoreTest.clickChild(store.findViewById(R.id.store2_expandable_list), 2, 1);
        runner.settle(300);
        StoreTest.find(store.getSupportFragmentManager(), "dialogAskAskChooseDate").getView().findViewById(R.id.ho_alert_dialog_v2_button_positive).performClick();
        runner.settle(300);
        StoreTest.find(store.getSupportFragmentManager(), "dialogStoreDatePicker").getView().findViewById(R.id.store_data_picker_positive).performClick();
        runner.waitFor(TicketInfo.class, 3000);
        assertEquals(Arrays.asList(AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES),
                reloads().stream().map(ScheduledAlarm::getIntervalMs).collect(Collectors.toList()));

        fireReloads();
        assertEquals(2, reloads().size());
        backend.decideProfile(token, 23, true);
        fireReloads();
        assertEquals(0, reloads().size());
        assertFalse(cache().syncFetchFromCache("keyPassenger", true, PassengerV2.class).hasPending());
        assertTrue(cache().syncFetchFromCache("myTicketsKey", true, PlansResponseBodyV2.class).getData().stream()
                .allMatch(p -> PlanV2.STATUS_ACTIVATED.equals(p.status.internalName)));
    }

    /** J31: the start of the day reports yesterday's recording; a Bluetooth switch-off is saved for today. */
    @Test
    public void bluetoothStateIsSavedAndReported() throws Exception {
        // yesterday the app recorded Bluetooth on from 6 to 22
        int[] hours = new int[24];
        Arrays.fill(hours, 6, 22, 1);
        File dir = startDayAfter("{\"blueSavesHours\":" + Arrays.toString(hours) + ",\"lastHour\":22}");
        assertEquals(4, ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.startsWith("Bluetooth Status status=open range=")).count());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(1, todaysState(dir, hour));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        runner.settle(300);
        assertEquals(2, todaysState(dir, hour));
    }

    /** Yesterday's file was cut short by an interrupted save; the start of the day still records today. */
    @Test
    public void truncatedStatusFileIsSkipped() throws Exception {
        File dir = startDayAfter("{\"blueSavesHours\":[0,0,0,");
        assertEquals(1, todaysState(dir, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
    }

    // ------------------------------------------------------------------------------------------

    /** Stores yesterday's recording as given, turns Bluetooth on and fires the start-of-day alarm; returns the report folder. */
    private File startDayAfter(String yesterdaysRecording) throws Exception {
        File dir = new File(app.getCacheDir(), "blue_status_report");
        dir.mkdirs();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Files.write(new File(dir, DateFormat.getDateInstance().format(yesterday.getTime())).toPath(),
                yesterdaysRecording.getBytes());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("startDay".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms.fireAlarm(alarm);
        }
        runner.settle(300);
        return dir;
    }

    /** Hands the push to the service registered for OneSignal's extender action, on a worker thread as the SDK does. */
    private void push(String additionalData) throws Exception {
        Intent push = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName());
        push.setClassName(app, app.getPackageManager().resolveService(push, 0).serviceInfo.name)
                .putExtra(NotificationExtenderService.EXTRA_ADDITIONAL_DATA, additionalData);
        NotificationExtenderService service = Robolectric.buildService(
                Class.forName(push.getComponent().getClassName()).asSubclass(NotificationExtenderService.class), push).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(push));
        worker.start();
        worker.join();
    }

    /** The PreloadService reload alarms that are set. */
    private List<ScheduledAlarm> reloads() {
        return alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(PreloadService.class.getName()))
                .collect(Collectors.toList());
    }

    /** The reload alarms go off, one after another, as they do every 15 minutes. */
    private void fireReloads() {
        for (ScheduledAlarm alarm : reloads()) {
            alarms.fireAlarm(alarm);
            runner.settle(300);
        }
    }

    private HOCacheManager cache() {
        return HOCacheManager.getInstance(app, RestClientV2.createGson());
    }

    /** The first value the query finds in the app's Room database, waiting for its background writes. */
    private String room(String sql) {
        for (int i = 0; i < 30; i++) {
            Cursor c = ((EvmeTecApp) app).getDatabase().getOpenHelper().getReadableDatabase().query(sql);
            String value = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            if (value != null) return value;
            runner.settle(100);
        }
        return null;
    }

    /** The state the app saved for the hour in today's file: 1 on, 2 off. */
    private static int todaysState(File dir, int hour) throws Exception {
        String today = new String(Files.readAllBytes(new File(dir, DateFormat.getDateInstance().format(new java.util.Date())).toPath()));
        return JsonParser.parseString(today).getAsJsonObject().getAsJsonArray("blueSavesHours").get(hour).getAsInt();
    }
}
