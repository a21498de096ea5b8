/*
 * Refreshes the signed-in passenger record for the preload run. It calls the me endpoint,
 * validates the returned passenger, caches it under keyPassenger for seven days and sends a local
 * passengerUpdated broadcast. shouldLoad and isInCache read the same cache key. So the run in
 * PreLoadTask skips the network while a valid, well-formed entry exists, and falls back to that
 * entry when loading fails.
 */
package co.evmetec.hoponv2.preload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;

import retrofit2.Response;

public class PassengerPreLoadTask extends PreLoadTask {
    private static final String TAG = "PassengerPreLoadTask";

    public PassengerPreLoadTask(Context context) {
        super(context);
    }

    @Override
    protected PreLoadResult loadData() {

        Response<PassengerResponseBodyV2> response;
        try {
            // execute() is synchronous: it blocks the calling thread until a response arrives or
            // an IOException is thrown.
            response = RestClientV2.getClient(getContext()).api.me().execute();

            if (response.isSuccessful()) {
                PassengerV2 passenger = response.body().getData();
                try {
                    passenger.checkData();
                    Calendar expiration = Calendar.getInstance();
                    // The entry is stored with now plus seven calendar days as its expiry date.
                    expiration.add(Calendar.DAY_OF_MONTH, 7);
                    HOCacheManager hoCacheManager = HOCacheManager.getInstance(getContext(), RestClientV2.createGson());
                    hoCacheManager.syncPutInCache("keyPassenger", expiration.getTime(), passenger);

                    // The broadcast is reached only after the passenger has passed checkData and
                    // been put in the cache, so a failed load sends nothing.
                    Intent localIntent = new Intent("passengerUpdated");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);
                    return new PreLoadResult(PreLoadResult.STATUS_NEW);
                } catch (DataCheckException e) {
                    e.printStackTrace();
                }
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 is reported as MISSING with TOKEN_INVALID in why. Any other non-success
                // code falls through to the plain MISSING result.
                return new PreLoadResult(PreLoadResult.STATUS_MISSING, PreLoadResult.TOKEN_INVALID);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CredentialException e) {
            e.printStackTrace();
        }
        // Reached after a failed data check, a non-401 error code, an IOException or a
        // CredentialException.
        return new PreLoadResult(PreLoadResult.STATUS_MISSING);
    }

    @Override
    protected boolean shouldLoad() {
        boolean isValid = HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).isValid("keyPassenger");
        // The || short-circuits: isInCache, which fetches and checks the cached passenger, runs
        // only when the entry is still valid.
        return !isValid || !isInCache();
    }

    @Override
    protected boolean isInCache() {
        HOCacheManager hoCacheManager = HOCacheManager.getInstance(getContext(), RestClientV2.createGson());
        PassengerV2 passenger = hoCacheManager.syncFetchFromCache("keyPassenger",
                true, PassengerV2.class);
        if (passenger != null) {
            try {
                passenger.checkData();
                return true;
            } catch (DataCheckException e) {
                Log.v(TAG, "isInCache", e);
                return false;
            }
        }
        return false;
    }
}
