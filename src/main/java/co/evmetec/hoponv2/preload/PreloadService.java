/*
 * Runs the app's background preload and refresh work on the IntentService worker thread, one
 * intent at a time. onHandleIntent routes each intent by its action to a handler. The preload path
 * fills a queue of tasks, runs them in order and reports one result as an in-process broadcast
 * under ACTION_PRELOAD_RESULTS. The ticket and profile reload paths fetch data through
 * RestClientV2 and cache it in HOCacheManager for seven days. They are driven by repeating alarms,
 * and each cancels its own alarm once the fetched data has nothing pending. The static start and
 * setRepeat methods are how other code reaches the service.
 */
package co.evmetec.hoponv2.preload;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.database.SMSProvider;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.requests.ValidationUpdateRequestBodyV2;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;
import co.evmetec.network2.v2.responses.StorePlansResponseBody;

import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutionException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PreloadService extends IntentService {

    private static final String TAG = "PreloadService";

    /**
     * The two request codes keep the ticket and profile PendingIntents distinct. Rebuilding a
     * PendingIntent with the same code and action yields one equal to the scheduled one, which is
     * what lets the reload handlers cancel their alarm.
     */
    private static final int REQUEST_CODE_RELOAD_MY_MY_TICKETS = 901;
    private static final int REQUEST_CODE_RELOAD_MY_PROFILE = 902;

    /**
     * Action strings that onHandleIntent compares against; an intent whose action matches none of
     * them is ignored.
     */
    private static final String ACTION_PRELOAD_DATABASE = "co.evmetec.hoponlubek.action.FOO";
    private static final String ACTION_PRELOAD_TASKS = "co.evmetec.hoponlubek.action.PRELOAD_TASKS";
    private static final String ACTION_RELOAD_MY_TICKES = "co.evmetec.action_RELOAD_MY_TICKETS";
    private static final String ACTION_RELOAD_MY_PROFILE = "co.evmetec.action.REALOD_PROFILE";
    /**
     * startActionBIBOEvent keeps the caller's action, so only intents already carrying this action
     * are handled once they arrive here.
     */
    private static final String ACTION_BIBO_EVENT = "co.evmetec.bibosdk.BIBO_EVENT";
    public static final String ACTION_PRELOAD_RESULTS = "co.evmetec.action.PRELOAD_RESULT";

    public static final String EXTRA_PRELOAD_RESULT = "co.evmetec.extra.PRELOAD_RESULT";

    private static final String EXTRA_PARAM1 = "co.evmetec.hoponlubek.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "co.evmetec.hoponlubek.extra.PARAM2";

    /**
     * Rebuilt on every preload run. IntentService handles intents one after another on a single
     * thread, so two runs never share the queue.
     */
    private Queue<PreLoadTask> queue;

    public PreloadService() {
        super("PreloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Starts this service to perform action Foo with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionLoadDatabase(Context context, String param1, String param2) {
        Intent intent = new Intent(context, PreloadService.class);
        intent.setAction(ACTION_PRELOAD_DATABASE);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Starts this service to run the preload tasks with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBaz(Context context, String param1, String param2) {
        Intent intent = new Intent(context, PreloadService.class);
        intent.setAction(ACTION_PRELOAD_TASKS);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Only the target component is replaced. The caller's action and extras are delivered
     * unchanged, and handleActionBIBOEvent reads its event fields from those extras.
     */
    public static void startActionBIBOEvent(Context context, Intent intent) {
        intent.setClass(context, PreloadService.class);
        context.startService(intent);
    }

    /**
     * Arms an inexact RTC_WAKEUP alarm that repeats about every fifteen minutes and fires
     * ACTION_RELOAD_MY_TICKES into this service. The first trigger is the time set at the last
     * calendar step. AlarmManager replaces any alarm already set for an equal PendingIntent, so
     * calling this again does not stack alarms.
     */
    public static void setRepeatMyTicketCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createReloadTicketPendingIntent(context);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);
        calendar.setTimeInMillis(System.currentTimeMillis());
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP/*type*/,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES , alarmIntent);
    }

    /**
     * Same scheduling as the ticket check, but it fires ACTION_RELOAD_MY_PROFILE under its own
     * request code, so each alarm can be cancelled separately.
     */
    public static void setRepeatProfileCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createReloadProfilePendingIntent(context);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);
        calendar.setTimeInMillis(System.currentTimeMillis());
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP/*type*/,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES , alarmIntent);
    }

    /**
     * Also used by handleActionReloadMyProfile to rebuild an equal PendingIntent, so it can cancel
     * the alarm that setRepeatProfileCheck set.
     */
    private static PendingIntent createReloadProfilePendingIntent(Context context) {
        Intent intent = new Intent(context, PreloadService.class);
        intent.setAction(ACTION_RELOAD_MY_PROFILE);
        return PendingIntent.getService(context, REQUEST_CODE_RELOAD_MY_PROFILE,intent, 0);
    }

    public static PendingIntent createReloadTicketPendingIntent(Context context) {
        Intent intent = new Intent(context, PreloadService.class);
        intent.setAction(ACTION_RELOAD_MY_TICKES);
        return PendingIntent.getService(context, REQUEST_CODE_RELOAD_MY_MY_TICKETS,intent, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, so the null check guards the action lookup.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PRELOAD_DATABASE.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionFoo(param1, param2);
            } else if (ACTION_PRELOAD_TASKS.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionPreLoadTasks(param1, param2);
            } else if (ACTION_RELOAD_MY_TICKES.equals(action)) {
                handleActionReloadMyTickets();
            } else if (ACTION_RELOAD_MY_PROFILE.equals(action)) {
                handleActionReloadMyProfile();
            } else if (ACTION_BIBO_EVENT.equals(action)){
                handleActionBIBOEvent(intent);
            }
        }
    }

    private void handleActionBIBOEvent(Intent intent) {
       // Any missing extra reads as 0 here.
       int eventType = intent.getIntExtra("co.evmetec.il.bibosdk.EXTRA_EVENT_TYPE",0);
       long code = intent.getLongExtra("co.evmetec.il.bibosdk.EXTRA_EVENT_DETECTION_CODE",0);
       int detectionMethod = intent.getIntExtra("co.evmetec.il.bibosdk.EXTRA_EVENT_DETECTION_TYPE",0);
       Log.v(TAG,String.format(Locale.ENGLISH,"handleActionBIBOEvent:eventType:%d-code:%d-detectionMethod%d",
               eventType,code,detectionMethod));
       ValidationUpdateRequestBodyV2 validationUpdateRequestBodyV2 = new
               ValidationUpdateRequestBodyV2(code,detectionMethod);
    }

    /**
     * Fetches the passenger with a blocking call, checks it, and caches it under "keyPassenger"
     * for seven days. It then refreshes the store plans under "storeKey", the same key
     * StorePreLoadTask uses. The store fetch sits inside the passenger check's try, so a failed
     * passenger check skips it as well. Every failure is only printed, and the alarm stays set, so
     * the next firing tries again. No result broadcast is sent from this path.
     */
    private void handleActionReloadMyProfile() {
        try {
            final retrofit2.Response<PassengerResponseBodyV2> execute = RestClientV2.getClient(getBaseContext()).
                    api.me().execute();
            if(execute.isSuccessful()){
                try {
                    execute.body().getData().checkData();
                    final Calendar instance = Calendar.getInstance();
                    // The expiry is the current time plus seven days. For example, a fetch on the
                    // 3rd expires on the 10th at the same time.
                    instance.add(Calendar.DAY_OF_MONTH, 7);
                    HOCacheManager.getInstance(getBaseContext(),RestClientV2.createGson())
                            .syncPutInCache("keyPassenger",
                                    instance.getTime(),
                                    execute.body().getData());
                    // The profile alarm is cancelled only when the passenger has nothing pending.
                    // Otherwise the fifteen-minute polling continues.
                    if(!execute.body().getData().hasPending()){
                        final AlarmManager alarmManager = (AlarmManager) getBaseContext().
                                getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(createReloadProfilePendingIntent(getBaseContext()));
                    }
                    try {
                        final retrofit2.Response<StorePlansResponseBody> response =
                                RestClientV2.getClient(getBaseContext()).api.getStorePlanes(true).execute();
                        if(response.isSuccessful()){
                            try {
                                StorePlanV2.checkData(response.body().getData());
                                Calendar today = Calendar.getInstance();
                                today.add(Calendar.DAY_OF_MONTH,7);
                                HOCacheManager.getInstance(getBaseContext(),RestClientV2.createGson())
                                        .syncPutInCache("storeKey",
                                                today.getTime(),
                                                response.body());
                            } catch (DataCheckException e) {
                                e.printStackTrace();
                            }
                        }else{
                            response.code();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (CredentialException e) {
                        e.printStackTrace();
                    }

                } catch (DataCheckException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CredentialException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the ticket plans with a blocking call, checks them, and caches the whole response
     * body under "myTicketsKey" for seven days. A non-success response, a failed check, or an I/O
     * or credential error leaves the cache and the alarm unchanged and sends no broadcast.
     */
    private void handleActionReloadMyTickets() {
        try {
            final retrofit2.Response<PlansResponseBodyV2> response = RestClientV2.getClient(getBaseContext()).
                    api.plans(false,true).execute();
            if(response.isSuccessful()){
                try {
                    PlanV2.checkData(response.body().getData());
                    final Calendar instance = Calendar.getInstance();
                    instance.add(Calendar.DAY_OF_MONTH, 7);
                    HOCacheManager.getInstance(getBaseContext(),RestClientV2.createGson())
                            .syncPutInCache("myTicketsKey",
                                    instance.getTime(),
                                    response.body());
                    // Polling stops once none of the fetched plans is pending.
                    if(!PlanV2.hasPending(response.body().getData())){
                        final AlarmManager alarmManager = (AlarmManager) getBaseContext().
                                getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(createReloadTicketPendingIntent(getBaseContext()));
                    }
                    //send local broadcast
                    sendResult(new PreLoadTask.PreLoadResult(2));
                } catch (DataCheckException e) {
                    e.printStackTrace();
                }
            }else{
                response.code();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CredentialException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle action Foo in the provided background thread with the provided
     * parameters.
     */
    private void handleActionFoo(String param1, String param2) {
          // Queries the reset URI and then the content URI, closing each cursor at once. Any
          // effect comes from the provider's handling of the query, not from reading rows.
          Cursor resetCursor = getContentResolver().query(SMSProvider.RESET_URI,null,null,null,null);
          if (resetCursor != null) resetCursor.close();
          Cursor contentCursor = getContentResolver().query(SMSProvider.CONTENT_URI,null,null,null,null);
          if (contentCursor != null) contentCursor.close();
    }

    /**
     * handleActionPreLoadTasks.
     * handle all load tasks.
     */
    private void handleActionPreLoadTasks(String param1, String param2) {
        // The system-profiles task is always queued first. The passenger, plan, store and
        // payment-method tasks are added only when the app-launch configuration supports the
        // preload-cache feature.
        queue = new ArrayDeque<>();
        queue.add(new SystemProfilesPreLoadTask(getBaseContext()));
        AppLaunchBase appLaunchBase = AppLaunchBase.getInstance(getBaseContext());
        if(appLaunchBase.isSupported("co.evmetec.v2.support.preLoadCache")){
            queue.add(new PassengerPreLoadTask(getBaseContext()));
            queue.add(new PlanPreLoadTask(getBaseContext()));
            queue.add(new StorePreLoadTask(getBaseContext()));
            queue.add(new PaymentMethodPreLoadTask(getBaseContext()));
        }
        // The queue always holds at least the profiles task, so the loop runs at least once and
        // sets this before the final broadcast.
        PreLoadTask.PreLoadResult result = null;
        while(!queue.isEmpty()){
            PreLoadTask task = queue.poll();
            // run is called directly on this worker thread, and get then reads the task's outcome.
            task.run();
            try {
                result = task.get();
                // stop at the first failed task
                if(result.getLoadStatus() == 0){
                    sendResult(result);
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupt or execution failure ends the run without any broadcast, so
                // listeners hear nothing for this run.
                e.printStackTrace();
                return;
            } catch (ExecutionException e) {
                e.printStackTrace();
                return;
            }
        }
        //all task finished.
        sendResult(result);

    }

    /**
     * Asks the push SDK for its ids. When a registration id is present, it sends an asynchronous
     * passenger update that carries only that id. Both the response and any failure are ignored.
     */
    private void oneSignal() {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (registrationId != null){
                    PassengerV2 passengerV2 = new PassengerV2();
                    passengerV2.oneSignalPlayerId = registrationId;
                    try {
                        RestClientV2.getClient(getBaseContext()).api.updatePassenger(passengerV2).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }
                        });
                    } catch (CredentialException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered in this process.
     */
    private void sendResult(PreLoadTask.PreLoadResult result) {
        //send local broadcast
        final Intent intent = new Intent(PreloadService.ACTION_PRELOAD_RESULTS);
        intent.putExtra(PreloadService.EXTRA_PRELOAD_RESULT,result);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

}
