package co.evmetec.hoponv2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;

import java.util.List;

/**
 * Expose the LiveData PaymentMethods query so the UI can observe it.
 */
public class PaymentMethodListViewModel extends AndroidViewModel {

    private static final boolean USE_FAKE_DATA = false;

    private final MediatorLiveData<List<PaymentMethodEntity>> mObservablePaymentMethods;

    public PaymentMethodListViewModel(@NonNull Application application) {
        super(application);

        mObservablePaymentMethods = new MediatorLiveData<>();

        EvmeTecApp app = (EvmeTecApp) application;

        mObservablePaymentMethods.addSource(app.getRepository().loadPaymentMethods(),
                mObservablePaymentMethods::setValue);
    }

    /**
     * Expose the LiveData PaymentMethods query so the UI can observe it.
     */
    public LiveData<List<PaymentMethodEntity>> getPaymentMethods() {
        return mObservablePaymentMethods;
    }

    /**
     * Triggers a repository refresh with retries and exposes the PaymentMethods LiveData.
     */
    public LiveData<List<PaymentMethodEntity>> getPaymentMethodsWithRetries() {
        EvmeTecApp app = ((EvmeTecApp) getApplication());
        app.getRepository().refreshPaymentMethodsWithRetries();
        return mObservablePaymentMethods;
    }
}
