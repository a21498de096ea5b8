package co.evmetec.hoponv2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.database.entity.PromotionEntity;

import java.util.List;

/**
 * Expose the LiveData Promotions query so the UI can observe it.
 */
public class PromotionViewModel extends AndroidViewModel {

    private static final boolean USE_FAKE_DATA = false;

    private final MediatorLiveData<List<PromotionEntity>> mObservablePromotions;

    public PromotionViewModel(@NonNull Application application) {
        super(application);

        mObservablePromotions = new MediatorLiveData<>();

        EvmeTecApp app = (EvmeTecApp) application;

        mObservablePromotions.addSource(app.getRepository().loadPromotions(),
                mObservablePromotions::setValue);
    }

    /**
     * Expose the LiveData Promotions query so the UI can observe it.
     */
    public LiveData<List<PromotionEntity>> getPromotions() {
        return mObservablePromotions;
    }
}
