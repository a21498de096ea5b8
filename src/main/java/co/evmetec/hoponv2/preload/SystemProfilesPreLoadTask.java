/*
 * Loads the system profiles as the first step of the preload queue. loadData fetches them with a
 * blocking call, passing a null argument, checks them, and caches the response under
 * "cacheKeyProfiles" for seven days. It returns status 2 on success, (0, 1) on an HTTP 401, and 0
 * otherwise. shouldLoad asks for a load when that cache entry is invalid or its cached body is
 * absent or fails ProfileV2.checkData.
 */
package co.evmetec.hoponv2.preload;

import android.content.Context;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import java.io.IOException;
import java.util.Calendar;

import retrofit2.Response;

public class SystemProfilesPreLoadTask extends PreLoadTask {

    public SystemProfilesPreLoadTask(Context context) {
        super(context);
    }

    @Override
    protected PreLoadResult loadData(){
        try {
            final Response<ProfilesResponseBodyV2> response = RestClientV2.getClient(getContext()).api.profiles(null).execute();
            if(response.isSuccessful()){
                try {
                    ProfileV2.checkData(response.body().getData());
                    Calendar today = Calendar.getInstance();
                    // Calendar.DATE and DAY_OF_MONTH are the same field, so the expiry is seven
                    // days from now, like the other cached entries.
                    today.add(Calendar.DATE,7);
                    HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).
                            syncPutInCache("cacheKeyProfiles",
                                    today.getTime(),response.body());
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
        HOCacheManager hoCacheManager = HOCacheManager.getInstance(getContext(), RestClientV2.createGson());
        // A valid entry whose body no longer passes the check still returns true, so bad cached
        // profiles are fetched again.
        return !hoCacheManager.isValid("cacheKeyProfiles")
                || !isInCache();
    }

    @Override
    protected boolean isInCache() {
        // A null result or a DataCheckException means the cached profiles cannot be used.
        ProfilesResponseBodyV2 data = HOCacheManager.getInstance(getContext(), RestClientV2.createGson()).
                syncFetchFromCache("cacheKeyProfiles",true,
                        ProfilesResponseBodyV2.class);
        if(data != null){
            try {
                ProfileV2.checkData(data.getData());
            } catch (DataCheckException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }
}
