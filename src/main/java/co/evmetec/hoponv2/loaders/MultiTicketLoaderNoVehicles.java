/*
 * Loads profile data on a background thread for the case without vehicles. It reads profiles from
 * the local cache first and calls the profiles endpoint only on a cache miss. A successful network
 * result is validated, cached for seven days and returned in a MultiTicketLoaderResponses built
 * with supportVehicle false. Failures are reported through its flags and exception field rather
 * than thrown.
 */
package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Response;

public class MultiTicketLoaderNoVehicles extends AsyncTaskLoader<MultiTicketLoaderResponses> {

    private static final String TAG = "MultiTicketLoaderWithV";

    public MultiTicketLoaderNoVehicles(Context context) {
        super(context);
        // Marks content as changed so the first onStartLoading call starts a load; later starts
        // reuse the delivered result until content changes again.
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
        MultiTicketLoaderResponses responses = new MultiTicketLoaderResponses(false);
        // isSuccessful starts true and is cleared only on a failure below, so a cache hit returns
        // straight away with no network call.
        responses.isSuccessful = true;
        responses.profilesResponseBody = HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).syncFetchFromCache("cacheKeyProfiles", false, ProfilesResponseBodyV2.class);
        try {

            if (responses.profilesResponseBody == null) {
                Response<ProfilesResponseBodyV2> profileResponse = RestClientV2.getClient(getContext()).api.profiles(null).execute();
                if (profileResponse.isSuccessful()) {
                    ProfileV2.checkData(profileResponse.body().getData());
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 7);
                    // The entry expires seven days from now and is read back under the same key at
                    // the top of this method.
                    HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).syncPutInCache("cacheKeyProfiles", calendar.getTime(), profileResponse.body());
                    responses.profilesResponseBody = profileResponse.body();
                } else if (profileResponse.code() == 401) {
                    responses.isUnauthorized = true;
                    responses.isSuccessful = false;
                } else {
                    // No error body is parsed here, unlike the vehicle loader, so the error field
                    // stays null.
                    responses.isSuccessful = false;
                }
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
