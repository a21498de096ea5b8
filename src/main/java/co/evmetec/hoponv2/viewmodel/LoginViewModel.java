/*
 * Passes the repository's should-login flag to the UI. The constructor connects the repository
 * LiveData to a MediatorLiveData once, and the getter returns that mediator.
 */
package co.evmetec.hoponv2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import co.evmetec.hoponv2.EvmeTecApp;

public class LoginViewModel extends AndroidViewModel {

    private final MediatorLiveData<Boolean> mObservablePassenger;

    public LoginViewModel(@NonNull Application application) {
        super(application);

        mObservablePassenger = new MediatorLiveData<>();

        EvmeTecApp app = (EvmeTecApp) application;

        // Each value the repository emits is copied into the mediator with setValue. The mediator
        // only listens to this source while it has an active observer.
        mObservablePassenger.addSource(app.getRepository().getShouldLogin(),
                mObservablePassenger::setValue);

    }

    /**
     * Expose the LiveData should-login flag so the UI can observe it.
     */
    public LiveData<Boolean> getShouldLogin() {
        return mObservablePassenger;
    }
}
