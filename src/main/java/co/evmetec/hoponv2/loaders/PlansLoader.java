/*
 * Loads plans and, only after they succeed, profiles, and returns both in a PlanLoaderResponses.
 * Plans are validated and cached for seven days under myTicketsKey before profiles are requested.
 * A 401 from either call sets isUnauthorized, other failures store the parsed error body, and
 * exceptions are kept in the e field. isSuccessful is computed once at the end from which bodies
 * were filled.
 */
package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.responses.HOErrorResponse;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Response;

public class PlansLoader extends AsyncTaskLoader<PlansLoader.PlanLoaderResponses> {


    public PlansLoader(Context context) {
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
    public PlanLoaderResponses loadInBackground() {
        PlanLoaderResponses responses = new PlanLoaderResponses();

        try {
            Response<PlansResponseBodyV2> plansResponse = RestClientV2.getClient(getContext()).api.plans(true, true).execute();
            if (plansResponse.isSuccessful()) {
                PlanV2.checkData(plansResponse.body().getData());
                responses.plansResponseBodyV2 = plansResponse.body();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 7);
                // The cache is written before profiles are fetched, so it is updated even when the
                // profiles call then fails.
                HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).syncPutInCache("myTicketsKey", calendar.getTime(), plansResponse.body());

                Response<ProfilesResponseBodyV2> profileResponse = RestClientV2.getClient(getContext()).api.profiles(null).execute();
                if (profileResponse.isSuccessful()) {
                    ProfileV2.checkData(profileResponse.body().getData());
                    responses.profilesResponseBodyV2 = profileResponse.body();
                } else if (profileResponse.code() == 401) {
                    responses.isUnauthorized = true;
                } else {
                    // Example: plans 200 and profiles 500 leave plansResponseBodyV2 set,
                    // profilesResponseBodyV2 null and errorResponse parsed, so isSuccessful ends
                    // false.
                    responses.errorResponse = RestClientV2.getClient(getContext()).getError(profileResponse.errorBody());
                }


            } else if (plansResponse.code() == 401) {
                // A plans 401 skips the profiles call entirely, so both bodies stay null.
                responses.isUnauthorized = true;
            } else {
                responses.errorResponse = RestClientV2.getClient(getContext()).getError(plansResponse.errorBody());

            }
        } catch (Exception e) {
            HOCrashManager.getInstance().logException(e);
            e.printStackTrace();
            responses.e = e;

        }

        // This is set after the try block, so it also holds after an exception; it is true only
        // when both bodies were filled.
        responses.isSuccessful = responses.plansResponseBodyV2 != null && responses.profilesResponseBodyV2 != null;

        return responses;
    }

    /**
     * Outcome of one load. Each failing call sets either isUnauthorized or errorResponse, never
     * both, and e is set only when an exception interrupted the load.
     */
    public static class PlanLoaderResponses {

        public PlansResponseBodyV2 plansResponseBodyV2;

        public ProfilesResponseBodyV2 profilesResponseBodyV2;

        public HOErrorResponse errorResponse;

        public Exception e;

        public boolean isSuccessful;

        public boolean isUnauthorized;
    }
}
