/*
 * Loads profiles and cars on a background thread for the vehicle case and returns both in a
 * MultiTicketLoaderResponses built with supportVehicle true. Profiles come from the cache when
 * present. Otherwise they come from the network, where they are validated and cached for seven
 * days. The cars endpoint is called afterwards unless profiles answered 401 or an exception was
 * thrown first.
 */
package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.responses.CarsResponseBodyV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Response;

public class MultiTicketLoaderWithVehicles extends AsyncTaskLoader<MultiTicketLoaderResponses> {

    private static final String TAG = "MultiTicketLoaderWithV";

    public MultiTicketLoaderWithVehicles(Context context) {
        super(context);
        // Flags a pending change so the first start triggers forceLoad.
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
    public MultiTicketLoaderResponses loadInBackground() {
        MultiTicketLoaderResponses responses = new MultiTicketLoaderResponses(true);
        responses.isSuccessful = true;
        // This lookup uses the single-argument getInstance and the two-argument fetch, unlike the
        // no-vehicles loader. It runs before the try block, so its exceptions are not caught here.
        responses.profilesResponseBody = HOCacheManager.getInstance(getContext()).syncFetchFromCache("cacheKeyProfiles", ProfilesResponseBodyV2.class);
        try {

            if (responses.profilesResponseBody == null) {
                Response<ProfilesResponseBodyV2> profileResponse = RestClientV2.getClient(getContext()).api.profiles(null).execute();
                if (profileResponse.isSuccessful()) {
                    ProfileV2.checkData(profileResponse.body().getData());
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 7);
                    HOCacheManager.getInstance(getContext()).syncPutInCache("cacheKeyProfiles", calendar.getTime(), profileResponse.body());
                    responses.profilesResponseBody = profileResponse.body();
                } else if (profileResponse.code() == 401) {
                    responses.isUnauthorized = true;
                    responses.isSuccessful = false;
                    // A 401 stops here without requesting cars, leaving carsResponseBody null.
                    return responses;
                } else {
                    responses.isSuccessful = false;
                    // Other profile failures still go on to fetch cars. isSuccessful stays false
                    // even if cars succeed, and a cars error below replaces this one.
                    responses.error = RestClientV2.getClient(getContext()).getError(profileResponse.errorBody());
                }
            }
            // Cars are neither read from nor written to the cache, so this request runs on every
            // load.
            Response<CarsResponseBodyV2> carsResponse = RestClientV2.getClient(getContext()).api.cars().execute();
            if (carsResponse.isSuccessful()) {
                CarV2.checkData(carsResponse.body().getData());
                responses.carsResponseBody = carsResponse.body();
            } else if (carsResponse.code() == 401) {
                // A 401 on cars marks the result unauthorized and unsuccessful, as on profiles.
                responses.isUnauthorized = true;
                responses.isSuccessful = false;
            } else {
                responses.isSuccessful = false;
                // Example: profiles come from the cache and cars return 500. The result has
                // isSuccessful false, isUnauthorized false and an error parsed from the cars error
                // body.
                responses.error = RestClientV2.getClient(getContext()).getError(carsResponse.errorBody());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.v(TAG, "loadInBackground", e);
            responses.isSuccessful = false;
            responses.exception = e;
        }

        return responses;
    }
}
