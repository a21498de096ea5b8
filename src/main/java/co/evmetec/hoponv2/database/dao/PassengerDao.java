/*
 * Declares insert, update and delete of a PassengerEntity, plus loading one as LiveData or
 * synchronously; neither load takes an id or filter.
 */
package co.evmetec.hoponv2.database.dao;

import androidx.lifecycle.LiveData;

import co.evmetec.hoponv2.database.entity.PassengerEntity;

public interface PassengerDao {

    void insertPassenger(PassengerEntity Passenger);

    void updatePassenger(PassengerEntity Passenger);

    void deletePassenger(PassengerEntity Passenger);

    LiveData<PassengerEntity> loadPassenger();

    PassengerEntity loadPassengerSync();
}
