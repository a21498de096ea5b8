/*
 * Implements PromotionsDao against the `promotions` table. insertAll binds each PromotionEntity's
 * four columns into a cached INSERT OR REPLACE statement, deleteAll runs a reusable DELETE, and
 * loadPromotions maps every row back into entities. Both writes run in their own transaction and
 * commit only if the statement returns without throwing. The read observes `promotions` through
 * the invalidation tracker, so any later insert or delete makes the LiveData query again and emit
 * a fresh list.
 */
package co.evmetec.hoponv2.database.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.evmetec.hoponv2.database.entity.PromotionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class PromotionsDao_Impl implements PromotionsDao {
  private final RoomDatabase __db;

  /**
   * Compiled insert statement, reused for every entity in a batch.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPromotionEntity;

  /**
   * Shared DELETE statement; each use acquires it and must release it afterwards so it can be
   * reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PromotionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPromotionEntity = new EntityInsertionAdapter<PromotionEntity>(__db) {
      @Override
      public String createQuery() {
        // A row with a conflicting key is replaced rather than rejected, so inserting an already
        // stored promotion overwrites it.
        return "INSERT OR REPLACE INTO `promotions`(`id`,`placement`,`isEnabled`,`promotionText`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PromotionEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getPlacement() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPlacement());
        }
        final int _tmp;
        // isEnabled is stored as 1 or 0; the read path maps any nonzero value back to true.
        _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getPromotionText() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPromotionText());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM promotions";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<PromotionEntity> data) {
    // If any entity in the list fails, the transaction is never marked successful and
    // endTransaction rolls back those already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPromotionEntity.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released after endTransaction in finally, so the shared
    // statement is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PromotionEntity>> loadPromotions() {
    final String _sql = "SELECT * FROM promotions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<PromotionEntity>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<PromotionEntity> compute() {
        // Registered once, on the first compute. An invalidation of `promotions` calls invalidate,
        // which schedules compute again on the query executor.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("promotions") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // A weak registration lets the tracker drop the observer once this LiveData is no longer
          // referenced.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The cursor is closed in finally; a missing column makes getColumnIndexOrThrow throw
        // before any row is read.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfPlacement = _cursor.getColumnIndexOrThrow("placement");
          final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("isEnabled");
          final int _cursorIndexOfPromotionText = _cursor.getColumnIndexOrThrow("promotionText");
          // Presized to the row count; an empty table returns an empty list.
          final List<PromotionEntity> _result = new ArrayList<PromotionEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PromotionEntity _item;
            _item = new PromotionEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPlacement;
            _tmpPlacement = _cursor.getString(_cursorIndexOfPlacement);
            _item.setPlacement(_tmpPlacement);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            // Any nonzero stored value reads as enabled, matching the 1 written for true.
            _tmpIsEnabled = _tmp != 0;
            _item.setEnabled(_tmpIsEnabled);
            final String _tmpPromotionText;
            _tmpPromotionText = _cursor.getString(_cursorIndexOfPromotionText);
            _item.setPromotionText(_tmpPromotionText);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query object once this LiveData source is finalized.
        _statement.release();
      }
    }.getLiveData();
  }
}
