/*
 * Preloads payment methods into the app's local database through DataRepository rather than the
 * cache manager. loadData fetches and validates the list, converts each item to a
 * PaymentMethodEntity and passes the list to the repository. shouldLoad always returns true and
 * isInCache always returns false, so every run makes the request. A failed load therefore stays
 * MISSING, because the base class finds no cached copy to fall back to.
 */
package co.evmetec.hoponv2.preload;

import android.content.Context;

import co.evmetec.hoponv2.DataRepository;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PaymentMethodV2;
import co.evmetec.network2.v2.responses.PaymentMethodsResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Response;

public class PaymentMethodPreLoadTask2 extends PreLoadTask {

    /**
     * Taken from the application at construction; loadData writes the converted entities through
     * it.
     */
    private DataRepository dataRepository;
    public PaymentMethodPreLoadTask2(EvmeTecApp application) {
        super(application.getApplicationContext());
        dataRepository = application.getRepository();
    }

    @Override
    protected PreLoadResult loadData() {
        Context context = getContext();
        Response<PaymentMethodsResponseBody> response;
        try {
            // Synchronous call that blocks the current thread until the response or an
            // IOException.
            response = RestClientV2.getClient(context).api.paymentMethods().execute();
            if (response.isSuccessful()) {
                ArrayList<PaymentMethodV2> paymentMethodV2s = response.body().getData();
                try {
                    PaymentMethodV2.checkData(paymentMethodV2s);

                    List<PaymentMethodEntity> list = createPaymentMethodEntities(response.body().getData());
                    // Reached only after checkData passes, so a rejected list is never handed to
                    // the repository.
                    dataRepository.addPaymentMethodsSync(list);

                    Calendar expiration = Calendar.getInstance();
                    expiration.add(Calendar.DAY_OF_MONTH, 7);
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

    /**
     * Copies four fields per item into a new entity and keeps the input order; an empty input list
     * yields an empty result.
     */
    private List<PaymentMethodEntity> createPaymentMethodEntities(ArrayList<PaymentMethodV2> paymentMethodV2s) {
        List<PaymentMethodEntity> list = new ArrayList<>();
        for (PaymentMethodV2 paymentMethodV2 : paymentMethodV2s) {
            PaymentMethodEntity paymentMethodEntity = new PaymentMethodEntity();
            paymentMethodEntity.setDefault(paymentMethodV2.isDefault);
            paymentMethodEntity.setPaymentMethodTypeId(paymentMethodV2.paymentMethodTypeId);
            paymentMethodEntity.setPublicIdentifier(paymentMethodV2.publicIdentifier);
            // The cast narrows the long id to int, keeping only its low 32 bits.
            paymentMethodEntity.setId((int)paymentMethodV2.id);
            list.add(paymentMethodEntity);
        }
        return list;
    }

    @Override
    protected boolean shouldLoad() {
        // Forces a network load on every run.
        return true;
    }

    @Override
    protected boolean isInCache() {
        // Reports no cached copy, so PreLoadTask.run never turns this task's MISSING result into
        // CACHE.
        return false;
    }

}
