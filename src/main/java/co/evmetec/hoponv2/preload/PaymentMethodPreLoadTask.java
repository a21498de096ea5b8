/*
 * Preloads the passenger's payment methods. It fetches the list, validates it with
 * PaymentMethodV2.checkData, and caches the whole response body under paymentMethods for seven
 * days, not just the list. isInCache reads that body back as PaymentMethodsResponseBody and checks
 * its list again, so the stored type must match what loadData writes. Failures map to the same
 * MISSING results as the other cache-backed preload tasks, and no broadcast is sent.
 */
package co.evmetec.hoponv2.preload;

import android.content.Context;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PaymentMethodV2;
import co.evmetec.network2.v2.responses.PaymentMethodsResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Response;

public class PaymentMethodPreLoadTask extends PreLoadTask {

    public PaymentMethodPreLoadTask(Context context) {
        super(context);
    }

    @Override
    protected PreLoadResult loadData() {
        Context context = getContext();
        Response<PaymentMethodsResponseBody> response;
        try {
            response = RestClientV2.getClient(context).api.paymentMethods().execute();

            if (response.isSuccessful()) {
                ArrayList<PaymentMethodV2> paymentMethodV2s = response.body().getData();
                try {
                    PaymentMethodV2.checkData(paymentMethodV2s);
                    Calendar expiration = Calendar.getInstance();
                    expiration.add(Calendar.DAY_OF_MONTH, 7);
                    HOCacheManager hoCacheManager = HOCacheManager.getInstance(context, RestClientV2.createGson());
                    // Storing response.body() keeps the wrapper type that isInCache asks for when
                    // it fetches this key.
                    hoCacheManager.syncPutInCache("paymentMethods",
                            expiration.getTime(), response.body());

                    return new PreLoadResult(PreLoadResult.STATUS_NEW);
                } catch (DataCheckException e) {
                    e.printStackTrace();
                }
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 yields MISSING with TOKEN_INVALID. Other error codes fall through to the
                // plain MISSING at the end.
                return new PreLoadResult(PreLoadResult.STATUS_MISSING, PreLoadResult.TOKEN_INVALID);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CredentialException e) {
            e.printStackTrace();
        }
        // Reached after a failed data check, a non-401 code, an IOException or a
        // CredentialException.
        return new PreLoadResult(PreLoadResult.STATUS_MISSING);
    }

    @Override
    protected boolean shouldLoad() {
        boolean isValid = HOCacheManager.getInstance(getContext(),RestClientV2.createGson()).isValid("paymentMethods");
        // isInCache runs first on every call, so the cached body is fetched and checked even when
        // the entry is no longer valid.
        return !isInCache() || !isValid;
    }

    @Override
    protected boolean isInCache() {
        HOCacheManager hoCacheManager = HOCacheManager.getInstance(getContext(),RestClientV2.createGson());
        PaymentMethodsResponseBody paymentMethodsResponseBody = hoCacheManager.syncFetchFromCache("paymentMethods", true, PaymentMethodsResponseBody.class);

        if (paymentMethodsResponseBody != null) {
            try {
                // A cached body whose list fails the check counts as absent, so run will neither
                // skip loading nor fall back to it.
                PaymentMethodV2.checkData(paymentMethodsResponseBody.getData());
                return true;
            } catch (DataCheckException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

}
