package co.evmetec.hoponv2.database.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;

import java.util.List;

/**
 * Payment methods table access. The generated implementation runs deleteInsertAll in one
 * transaction.
 */
@Dao
public abstract class PaymentMethodDao {

    @Insert(onConflict = REPLACE)
    public abstract void insertAll(List<PaymentMethodEntity> data);

    @Insert(onConflict = REPLACE)
    public abstract void insert(PaymentMethodEntity data);

    @Update
    public abstract void updatePaymentMethod(PaymentMethodEntity data);

    /**
     * Replaces the stored list with the server's, keeping the pending rows (type 99) created at
     * or after pendingCutoff, which the server does not list yet.
     */
    @Transaction
    public void deleteInsertAll(List<PaymentMethodEntity> data, long pendingCutoff) {
        deleteAllNonPending(pendingCutoff);
        insertAll(data);
    }

    @Query("DELETE FROM payment_methods")
    public abstract void deleteAll();

    @Query("UPDATE payment_methods SET isDefault = 0")
    public abstract void clearDefault();

    @Query("DELETE FROM payment_methods WHERE paymentMethodTypeId <> 99 OR localCreatedAt < :pendingCutoff")
    public abstract void deleteAllNonPending(long pendingCutoff);

    @Query("SELECT * FROM payment_methods")
    public abstract LiveData<List<PaymentMethodEntity>> loadPaymentMethods();
}
