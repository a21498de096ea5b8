/*
 * Preloads the plan list. It requests plans with the arguments false and true, validates them with
 * PlanV2.checkData, and caches the response body under myTicketsKey for seven days. shouldLoad and
 * isInCache read that key back as PlansResponseBodyV2. A valid, well-formed entry therefore lets
 * the run skip the request, and it is also the fallback when the request fails.
 */
package co.evmetec.hoponv2.preload;

import android.content.Context;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Response;

public class PlanPreLoadTask extends PreLoadTask {

    public PlanPreLoadTask(Context context) {
        super(context);
    }

    @Override
    protected PreLoadResult loadData() {
        Response<PlansResponseBodyV2> response;
        try {
            // Blocks the calling thread until the response arrives or an IOException is thrown.
            response = RestClientV2.getClient(getContext()).api.plans(false, true).execute();

            if (response.isSuccessful()) {
                final ArrayList<PlanV2> planV2s = response.body().getData();
                try {
                    PlanV2.checkData(planV2s);
                    Calendar expiration = Calendar.getInstance();
                    expiration.add(Calendar.DAY_OF_MONTH, 7);
                    HOCacheManager hoCacheManager = HOCacheManager.getInstance(getContext(), RestClientV2.createGson());
                    // shouldLoad and isInCache read this exact key. Changing it here alone would
                    // make them never find the entry, so every run would reload.
                    hoCacheManager.syncPutInCache("myTicketsKey", expiration.getTime(), response.body());

                    return new PreLoadResult(PreLoadResult.STATUS_NEW);
                } catch (DataCheckException e) {
                    e.printStackTrace();
                }
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 gives MISSING with TOKEN_INVALID. Other error codes fall through to plain
                // MISSING.
                return new PreLoadResult(PreLoadResult.STATUS_MISSING, PreLoadResult.TOKEN_INVALID);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CredentialException e) {
            e.printStackTrace();
        }
        return new PreLoadResult(PreLoadResult.STATUS_MISSING);
    }

    @Override
    protected boolean shouldLoad() {
        boolean isValid = HOCacheManager.getInstance(getContext(),RestClientV2.createGson()).isValid("myTicketsKey");
        // isInCache runs first, so the cached body is fetched and checked on every call, even when
        // the entry is no longer valid.
        return !isInCache() || !isValid;
    }

    @Override
    protected boolean isInCache() {
        HOCacheManager hoCacheManager = HOCacheManager.getInstance(getContext(),RestClientV2.createGson());
        PlansResponseBodyV2 plansResponseBodyV2 = hoCacheManager.syncFetchFromCache("myTicketsKey", true, PlansResponseBodyV2.class);

        if (plansResponseBodyV2 != null) {
            try {
                // An entry that fails the check is treated as absent, which forces a reload and
                // rules out the cache fallback.
                PlanV2.checkData(plansResponseBodyV2.getData());
                return true;
            } catch (DataCheckException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }
}
