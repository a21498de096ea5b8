/*
 * Gives the UI two read-only streams: the stored passenger and the passenger's profile list. Each
 * stream is a MediatorLiveData that forwards a repository query registered once in the
 * constructor. The passenger stream starts out null, and the view model changes no values on their
 * way through.
 */
package co.evmetec.hoponv2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.database.entity.PassengerEntity;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;

import java.util.List;

public class PassengerViewModel extends AndroidViewModel {

    private final MediatorLiveData<PassengerEntity> mObservablePassenger;
    private final MediatorLiveData<List<PassengerProfileEntity>> mObservablePassenerProfiles;

    public PassengerViewModel(@NonNull Application application) {
        super(application);

        mObservablePassenger = new MediatorLiveData<>();
        // set by default null, until we get data from the database.
        mObservablePassenger.postValue(null);

        EvmeTecApp app = (EvmeTecApp) application;

        // Every passenger the query emits replaces the current value through setValue. This
        // happens only while the mediator has an active observer.
        mObservablePassenger.addSource(app.getRepository().loadPassenger(),
                mObservablePassenger::setValue);

        mObservablePassenerProfiles = new MediatorLiveData<>();
        // The profile list gets no initial value, so observers see nothing until the first query
        // result arrives.
        mObservablePassenerProfiles.addSource(app.getRepository().loadPassengerProfiles(),
                mObservablePassenerProfiles::setValue);
    }

    /**
     * Expose the LiveData Passenger query so the UI can observe it.
     */
    public LiveData<PassengerEntity> getPassenger() {
        // Returned typed as LiveData, so callers can observe the mediator but cannot push values
        // into it.
        return mObservablePassenger;
    }

    public LiveData<List<PassengerProfileEntity>> getPassengerProfiles() {
        return mObservablePassenerProfiles;
    }
}
