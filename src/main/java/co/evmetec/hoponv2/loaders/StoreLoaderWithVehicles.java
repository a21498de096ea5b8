/*
 * Fetches store plans and then cars in two blocking calls and returns the raw responses in a
 * StoreLoaderResponses built with supportVehicle true, so success needs both to succeed. Unlike
 * the no-vehicles loader, it neither validates nor caches the store plans.
 */
package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import co.evmetec.common.HOCrashManager;
import co.evmetec.network2.v2.RestClientV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public class StoreLoaderWithVehicles extends AsyncTaskLoader<StoreLoaderResponses> {

    private static final String TAG = "StoreLoaderWithVehicles";

    public StoreLoaderWithVehicles(Context context) {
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

        StoreLoaderResponses responses = new StoreLoaderResponses(true);

        try {
            responses.storePlansResponse = RestClientV2.getClient(getContext()).api.getStorePlanes(true).execute();
            // If the store request throws, cars is never requested and stays null, which makes
            // isSuccessful false.
            responses.carsResponse = RestClientV2.getClient(getContext()).api.cars().execute();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.v(TAG, "loadInBackground", e);
            responses.ioException = e;
        } catch (Exception e) {
            // Other exceptions are only logged; the result then reports only its flags.
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }

        return responses;
    }
}
