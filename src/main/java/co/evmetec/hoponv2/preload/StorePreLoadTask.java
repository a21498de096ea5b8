/*
 * Loads the store plans as one step of the preload queue. loadData fetches them with a blocking
 * call, checks them, and caches the response under "storeKey" for seven days. It returns status 2
 * on success, (0, 1) on an HTTP 401, and 0 for any other failure. shouldLoad asks for a load when
 * the cache entry is no longer valid or the cached data is missing or fails the check.
 */
package co.evmetec.hoponv2.preload;

import android.content.Context;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.responses.StorePlansResponseBody;

import java.io.IOException;
import java.util.Calendar;

import retrofit2.Response;

public class StorePreLoadTask extends PreLoadTask{


    public StorePreLoadTask(Context context) {
        super(context);
    }

    @Override
    protected PreLoadResult loadData() {
        try {
            final Response<StorePlansResponseBody> response = RestClientV2.getClient(getContext()).
                    api.getStorePlanes(true).execute();
            // A failed data check on a successful response falls through to the final return of
            // status 0.
            if(response.isSuccessful()){
                try {
                    StorePlanV2.checkData(response.body().getData());
                    Calendar today = Calendar.getInstance();
                    today.add(Calendar.DAY_OF_MONTH,7);
                    HOCacheManager.getInstance(getContext(),RestClientV2.createGson())
                            .syncPutInCache("storeKey",
                                    today.getTime(),
                                    response.body());
                    return new PreLoadResult(2);
                } catch (DataCheckException e) {
                    e.printStackTrace();
                }
            }else{
                // unauthorized: failed with a credential error code
                if(response.code() == 401){
                    return new PreLoadResult(0, 1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CredentialException e) {
            e.printStackTrace();
        }
       // Reached after a non-401 error response, a failed data check, or an I/O or credential
       // exception.
       return new PreLoadResult(0);
    }

    @Override
    protected boolean shouldLoad() {
        HOCacheManager hoCacheManager = HOCacheManager.getInstance(getContext(),RestClientV2.createGson());
        // Both tests are needed. A valid cache entry can still hold data that fails
        // StorePlanV2.checkData, and that case also forces a reload.
        return !hoCacheManager.isValid("storeKey") || !isInCache();
    }

    @Override
    protected boolean isInCache() {

        // The cached body is read back and checked again. A null result or a failed check counts
        // as not cached.
        StorePlansResponseBody data = HOCacheManager.getInstance(getContext(),RestClientV2.createGson()).
                syncFetchFromCache("storeKey",
                        true, StorePlansResponseBody.class);
        if(data != null){
            try {
                StorePlanV2.checkData(data.getData());
            } catch (DataCheckException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }
}
