/*
 * Reacts to OneSignal pushes whose extra data names an item and an event, refreshing the app's
 * local copies of passenger, store, ticket and payment-method data. onNotificationProcessing maps
 * the extra data onto HOAdditionalData and dispatches to private helpers. The cache-writing
 * helpers are gated by the preLoadCache feature flag. They fetch from RestClientV2 with blocking
 * execute() calls, write results to HOCacheManager with an expiry seven days ahead, and announce
 * each write with a local broadcast. The ticket helpers share one cached list under
 * "myTicketsKey", which is read and rewritten whole on each change, while caught exceptions are
 * only printed and unsuccessful responses are skipped.
 */
package co.evmetec.hoponv2.services;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.HOAdditionalData;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;
import co.evmetec.network2.v2.responses.PlanResponse;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;
import co.evmetec.network2.v2.responses.StorePlansResponseBody;

import com.google.gson.Gson;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;

import retrofit2.Response;

public class HONotificationExtender extends NotificationExtenderService {

    private static final String TAG = "HONotificationExtender";

    /**
     * Returning true tells OneSignal the push was handled here and should not be displayed; ticket
     * and payment-method pushes return true, while passenger pushes and any other item fall
     * through to false and are shown as usual.
     */
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        // Read properties from result.
        if (receivedResult.payload.additionalData != null) {
            try {
                // toString(4) pretty-prints with a four-space indent and is the call that can
                // throw the caught JSONException.
                Log.v(TAG, receivedResult.payload.additionalData.toString(4));
                Gson g = new Gson();

                // The JSON is serialized again and mapped by Gson; the checks below put the
                // constant first, so a missing item or event (null) just matches nothing.
                HOAdditionalData additionalData = g.fromJson(receivedResult.payload.additionalData .toString(), HOAdditionalData.class);
                if ("passenger".equals(additionalData.item)) {
                    if ("updated".equals(additionalData.event)) {
                        updatePassenger();
                    }

                } else if("my_tickets".equals(additionalData.item)) {
                    if ("deleted".equals(additionalData.event)) {
                        // An itemId of -1 stands for the whole list: for example item
                        // "my_tickets", event "deleted", itemId 42 removes only ticket 42 from the
                        // cache, while itemId -1 refetches every ticket.
                        if(additionalData.itemId != -1)
                            deleteTicket(additionalData.itemId);
                        else
                            deleteTickets(null);
                    } else if ("updated".equals(additionalData.event)) {
                        if (additionalData.itemId != -1)
                            updateTicket(additionalData.itemId);
                        else
                            updateTickets(null);
                    }

                    return true;
                } else if("payment_methods".equals(additionalData.item)) {
                    if ("created".equals(additionalData.event))
                        createPaymentMethod();

                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * With no id list the deleted tickets are not known, so the whole list is refetched.
     */
    private void deleteTickets(ArrayList<Long> itemIdList) {
        if (itemIdList == null) {
            updateTickets(null);
            return;
        }
        // Each id goes through deleteTicket separately, so every id causes its own cache rewrite
        // and broadcast.
        for (Long itemId : itemIdList) {
            deleteTicket(itemId);
        }
    }

    /**
     * The repository copy is refreshed first whatever the flag; only with preLoadCache is the
     * passenger also refetched into the cache, followed by the store.
     */
    private void updatePassenger() {
        ((EvmeTecApp) getApplication()).getRepository().refreshPassenger();

        if (AppLaunchBase.getInstance(getApplicationContext()).isSupported("co.evmetec.v2.support.preLoadCache")) {
            // The entry is marked expired before the network call, so it stays marked expired on
            // every failure path below.
            HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).setExpired("keyPassenger");

            try {
                Response<PassengerResponseBodyV2> response = RestClientV2.getClient(getBaseContext())
                    .api.me().execute();

                if (response.isSuccessful()) {
                    PassengerV2 passengerNew = response.body().getData();

                    try {
                        // checkData throws DataCheckException for a passenger it rejects; then
                        // nothing is cached or broadcast and the store refresh is skipped.
                        passengerNew.checkData();
                        Calendar cal = Calendar.getInstance(); //current;
                        // Expiry is seven days from now; Calendar.add rolls over into the next
                        // month, so on the 28th of a 30-day month it lands on the 5th.
                        cal.add(Calendar.DAY_OF_MONTH, 7);

                        HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache("keyPassenger", cal.getTime(), passengerNew);

                        Intent intent = new Intent("passengerUpdated");
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

                        // The store is refreshed only after the new passenger has been cached and
                        // announced.
                        updateStore();
                    } catch (DataCheckException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (CredentialException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Refetches the store plans under the same flag, validates the list with StorePlanV2.checkData
     * and caches the whole response body, not just its data list, under "storeKey".
     */
    private void updateStore() {
        if (AppLaunchBase.getInstance(getApplicationContext()).isSupported("co.evmetec.v2.support.preLoadCache")) {
            try {
                Response<StorePlansResponseBody> response = RestClientV2.getClient(getBaseContext())
                        .api.getStorePlanes(true).execute();

                if (response.isSuccessful()) {
                    StorePlansResponseBody passengerNew = response.body();

                    try {
                        StorePlanV2.checkData(passengerNew.getData());
                        Calendar cal = Calendar.getInstance(); //current;
                        cal.add(Calendar.DAY_OF_MONTH, 7);

                        HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache("storeKey", cal.getTime(), response.body());

                        // Receivers must register this exact action string, spelled as here, to
                        // hear of store changes.
                        Intent intent = new Intent("storeUpadted");
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                    } catch (DataCheckException e) {
                        e.printStackTrace();
                        return;
                    }
                }

            } catch (CredentialException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not gated by the feature flag; the payment methods are reloaded synchronously, so
     * "paymentCreated" is sent only after that refresh returns.
     */
    private void createPaymentMethod() {
        ((EvmeTecApp) getApplication()).getRepository().refreshPaymentMethodsSync();
        Intent intent = new Intent("paymentCreated");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

    }

    /**
     * Merges one refetched ticket into the cached list instead of reloading all; if no list is
     * cached yet, the fetched plan is dropped.
     */
    private void updateTicket(long itemId) {

        if (AppLaunchBase.getInstance(getApplicationContext()).isSupported("co.evmetec.v2.support.preLoadCache")) {
            try {
                Response<PlanResponse> response = RestClientV2.getClient(getBaseContext())
                    .api.plan(itemId).execute();

                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    PlanV2 plan = response.body().getData();
                    PlansResponseBodyV2 myTicketsBody = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncFetchFromCache("myTicketsKey", true, PlansResponseBodyV2.class);
                    if (myTicketsBody == null)
                        return;

                    // indexOf relies on PlanV2.equals to find the cached copy; a match is replaced
                    // in place so list order is kept, otherwise the plan is appended at the end.
                    int installingTicketIndexInList = myTicketsBody.getData().indexOf(plan);
                    if (installingTicketIndexInList >= 0){
                        myTicketsBody.getData().set(installingTicketIndexInList, plan);
                    } else {
                        myTicketsBody.getData().add(plan);
                    }
                    Calendar cal = Calendar.getInstance(); //current;
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                    // Writing back resets the whole list's expiry to seven days from now, not just
                    // that of the changed ticket.
                    HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache("myTicketsKey", cal.getTime(), myTicketsBody);

                    Intent intent = new Intent("ticketUpdated");
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (CredentialException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used whenever no single ticket id is known, for updates and deletes alike; the fetched body
     * replaces the cached list under the same key the single-ticket helpers edit.
     */
    private void updateTickets(ArrayList<Long> itemIdList) {
        if (AppLaunchBase.getInstance(getApplicationContext()).isSupported("co.evmetec.v2.support.preLoadCache")) {
            try {
                Response<PlansResponseBodyV2> response = RestClientV2.getClient(getBaseContext())
                        .api.plans(false, true).execute();

                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    Calendar cal = Calendar.getInstance(); //current;
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                    HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache("myTicketsKey", cal.getTime(), response.body());
                    Intent intent = new Intent("ticketUpdated");
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (CredentialException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Edits the cache only, with no network call; the list is written back and a broadcast is sent
     * even when no entry matched.
     */
    private void deleteTicket(long itemId) {
        // if in cache - delete
        if (AppLaunchBase.getInstance(getApplicationContext()).isSupported("co.evmetec.v2.support.preLoadCache")) {
            PlansResponseBodyV2 myTicketsBody = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncFetchFromCache("myTicketsKey", true, PlansResponseBodyV2.class);
            if (myTicketsBody == null)
                return;
            // Removing through the iterator drops every entry with this ticket id in one pass;
            // removing from the list inside a for-each loop would throw
            // ConcurrentModificationException.
            for(Iterator<PlanV2> iter = myTicketsBody.getData().iterator(); iter.hasNext();){
                PlanV2 item = iter.next();
                if (item.entityTicketID == itemId){
                    iter.remove();
                }
            }
            Calendar cal = Calendar.getInstance(); //current;
            cal.add(Calendar.DAY_OF_MONTH, 7);
            try {
                HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache("myTicketsKey", cal.getTime(), myTicketsBody);
                Intent intent = new Intent("ticketUpdated");
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
