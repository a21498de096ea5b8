/*
 * Declares the bulk upsert, full clear and whole-table read for passenger_profiles that
 * PassengerProfileDao_Impl backs with SQL.
 */
package co.evmetec.hoponv2.database.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;

import java.util.List;

/**
 * Passenger profiles table access. Reads stay live as the table changes.
 */
@Dao
public interface PassengerProfileDao {
    /**
     * A profile whose id already has a row replaces that row whole instead of failing the insert.
     */
    @Insert(onConflict = REPLACE)
    void insertAll(List<PassengerProfileEntity> list);

    @Query("DELETE FROM passenger_profiles")
    void deleteAll();

    @Query("SELECT * FROM passenger_profiles")
    LiveData<List<PassengerProfileEntity>> loadPassengerProfiles();
}
