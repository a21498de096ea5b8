/*
 * Declares Room data access for the `promotions` table: a replace-on-conflict bulk insert, a
 * delete of every row, and a LiveData read of all rows that refreshes when the table changes.
 */
package co.evmetec.hoponv2.database.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import co.evmetec.hoponv2.database.entity.PromotionEntity;

import java.util.List;

@Dao
public interface PromotionsDao {
    @Insert(onConflict = REPLACE)
    void insertAll(List<PromotionEntity> list);

    @Query("DELETE FROM promotions")
    void deleteAll();

    @Query("SELECT * FROM promotions")
    LiveData<List<PromotionEntity>> loadPromotions();
}
