package co.evmetec.hoponv2.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.hoponv2.Extras;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

/**
 * Loads the last validation (the ride receipt) saved in the cache, so the ride screens can show
 * it again after a restart. The entry is saved with an expiry of "now", so expired entries are
 * read too.
 */
public class RideLoader extends AsyncTaskLoader<RideLoader.RideLoaderResponse> {


    public RideLoader(Context context) {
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
    public RideLoaderResponse loadInBackground() {
        RideLoaderResponse response = new RideLoaderResponse();
        // A miss or an unreadable entry leaves the body null.
        response.validationResponseBody = HOCacheManager.getInstance(getContext(), RestClientV2.createGson())
                .syncFetchFromCache(Extras.VALIDATION_SAVE_KEY, true, ValidationResponseBodyV2.class);
        return response;
    }

    public static class RideLoaderResponse {

        public ValidationResponseBodyV2 validationResponseBody;
    }
}
