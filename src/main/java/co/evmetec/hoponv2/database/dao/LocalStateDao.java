/*
 * Declares the operations on stored local state records: bulk and single insert, update, LiveData
 * loads of every record or one by id, and a blocking load by id.
 */
package co.evmetec.hoponv2.database.dao;

import androidx.lifecycle.LiveData;

import co.evmetec.hoponv2.database.entity.LocalStateEntity;

import java.util.List;

public interface LocalStateDao {

    void insertAll(List<LocalStateEntity> localStates);

    void inset(LocalStateEntity localState);

    void update(LocalStateEntity localState);

    LiveData<List<LocalStateEntity>> loadStates();

    LiveData<LocalStateEntity> loadState(String id);

    LocalStateEntity loadStateSync(String id);


}
