/*
 * Fetches the store plans without requesting cars and returns them in a StoreLoaderResponses built
 * with supportVehicle false. That result's isSuccessful and isUnauthorized then look only at the
 * store plans response. The body is validated and cached under storeKey for two days.
 */
package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.StorePlanV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Calendar;

public class StoreLoaderNoVehicles extends AsyncTaskLoader<StoreLoaderResponses> {

    private static final String TAG = "StoreLoaderNoVehicles";

    public StoreLoaderNoVehicles(Context context) {
        super(context);
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (takeContentChanged())
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public StoreLoaderResponses loadInBackground() {

        StoreLoaderResponses responses = new StoreLoaderResponses(false);

        try {
            // The raw response is stored first, so if a later step throws, its status code is
            // still available to StoreLoaderResponses.
            responses.storePlansResponse = RestClientV2.getClient(getContext()).api.getStorePlanes(true).execute();
            StorePlanV2.checkData(responses.storePlansResponse.body().getData());
            Calendar calendar = Calendar.getInstance();
            // Store entries expire after two days, shorter than the seven days used by the other
            // loaders here.
            calendar.add(Calendar.DATE, 2);
            HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).syncPutInCache("storeKey", calendar.getTime(), responses.storePlansResponse.body());
            responses.carsResponse = null;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.v(TAG, "loadInBackground", e);
            // Only IOExceptions are stored; other exceptions are logged and leave no trace in the
            // result beyond its flags.
            responses.ioException = e;
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }

        return responses;
    }
}
