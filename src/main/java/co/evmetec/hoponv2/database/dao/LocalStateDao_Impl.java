/*
 * Implements the local state DAO on Room over the local_states table, with one LocalStateEntity
 * per row. Dates are stored as epoch milliseconds through DateConverter, and the nullable Boolean
 * is stored as 1, 0 or NULL. Both adapters and all three readers repeat the same column mapping.
 * Each write runs in its own transaction. The two LiveData loaders run their query again on the
 * database's query executor whenever the invalidation tracker reports a change to local_states,
 * while loadStateSync queries on the calling thread.
 */
package co.evmetec.hoponv2.database.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.evmetec.hoponv2.database.converter.DateConverter;
import co.evmetec.hoponv2.database.entity.LocalStateEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalStateDao_Impl implements LocalStateDao {
  // Supplies the transactions, query executor and invalidation tracker that every method here
  // relies on.
  private final RoomDatabase __db;

  // Because it uses INSERT OR REPLACE, a row whose key conflicts with the new one is replaced
  // rather than rejected.
  private final EntityInsertionAdapter __insertionAdapterOfLocalStateEntity;

  // The update matches rows by id, so an entity with no stored row changes nothing.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLocalStateEntity;

  public LocalStateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalStateEntity = new EntityInsertionAdapter<LocalStateEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 5 in bind below.
        return "INSERT OR REPLACE INTO `local_states`(`id`,`lastRequest`,`lastUpdated`,`updateTag`,`isUpdateRequired`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalStateEntity value) {
        // Each nullable field binds SQL NULL explicitly instead of passing null to bindString or
        // bindLong.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final Long _tmp;
        // DateConverter turns a Date into its epoch milliseconds, so new Date(1000) binds 1000,
        // and a null Date binds NULL.
        _tmp = DateConverter.toTimestamp(value.getLastRequest());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(value.getLastUpdated());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        if (value.getUpdateTag() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUpdateTag());
        }
        final Integer _tmp_2;
        // The Boolean is stored as an integer: true binds 1, false binds 0 and null binds NULL.
        if (value.getUpdateRequired() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getUpdateRequired() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
    this.__updateAdapterOfLocalStateEntity = new EntityDeletionOrUpdateAdapter<LocalStateEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops just this statement on a constraint conflict. The id appears twice, once
        // as the value written at index 1 and once as the WHERE key at index 6.
        return "UPDATE OR ABORT `local_states` SET `id` = ?,`lastRequest` = ?,`lastUpdated` = ?,`updateTag` = ?,`isUpdateRequired` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalStateEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getLastRequest());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(value.getLastUpdated());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        if (value.getUpdateTag() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUpdateTag());
        }
        final Integer _tmp_2;
        if (value.getUpdateRequired() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getUpdateRequired() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        // Index 6 is bound from the same getId as index 1, so an update writes the id it matched
        // and never moves a row to another id.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
  }

  @Override
  public void insertAll(List<LocalStateEntity> localStates) {
    // insert(list) runs one insert per element, and the transaction makes the whole list commit
    // together or not at all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalStateEntity.insert(localStates);
      // If insert throws, this line is skipped, and endTransaction in finally rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void inset(LocalStateEntity localState) {
    __db.beginTransaction();
    try {
      // Follows the same transaction pattern as insertAll for one entity; a conflicting row is
      // replaced.
      __insertionAdapterOfLocalStateEntity.insert(localState);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(LocalStateEntity localState) {
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the update; the count of changed rows it returns is
      // ignored.
      __updateAdapterOfLocalStateEntity.handle(localState);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<LocalStateEntity>> loadStates() {
    final String _sql = "SELECT * FROM local_states";
    // The query has no arguments. It is released in finalize, not after each run, because every
    // refresh through compute reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute on the query executor once the LiveData is active, and again
    // after each invalidate.
    return new ComputableLiveData<List<LocalStateEntity>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<LocalStateEntity> compute() {
        // The observer is made and registered only on the first compute. The weak registration
        // lets it be collected along with this object.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("local_states") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any write to local_states marks the list stale, which schedules another compute
              // that posts a fresh result.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run, and getColumnIndexOrThrow fails
          // if a column is missing from the table.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLastRequest = _cursor.getColumnIndexOrThrow("lastRequest");
          final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("lastUpdated");
          final int _cursorIndexOfUpdateTag = _cursor.getColumnIndexOrThrow("updateTag");
          final int _cursorIndexOfUpdateRequired = _cursor.getColumnIndexOrThrow("isUpdateRequired");
          // The list is sized from the row count, so an empty table gives an empty list, not null.
          final List<LocalStateEntity> _result = new ArrayList<LocalStateEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LocalStateEntity _item;
            _item = new LocalStateEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final Date _tmpLastRequest;
            final Long _tmp;
            // isNull is checked first because getLong on a NULL column returns 0, which would turn
            // a missing date into the epoch instead of null.
            if (_cursor.isNull(_cursorIndexOfLastRequest)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfLastRequest);
            }
            _tmpLastRequest = DateConverter.toDate(_tmp);
            _item.setLastRequest(_tmpLastRequest);
            final Date _tmpLastUpdated;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfLastUpdated);
            }
            _tmpLastUpdated = DateConverter.toDate(_tmp_1);
            _item.setLastUpdated(_tmpLastUpdated);
            final String _tmpUpdateTag;
            _tmpUpdateTag = _cursor.getString(_cursorIndexOfUpdateTag);
            _item.setUpdateTag(_tmpUpdateTag);
            final Boolean _tmpUpdateRequired;
            final Integer _tmp_2;
            // The same NULL check keeps a stored NULL as a null Boolean rather than false.
            if (_cursor.isNull(_cursorIndexOfUpdateRequired)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfUpdateRequired);
            }
            if (_tmp_2 == null) {
              _tmpUpdateRequired = null;
            } else {
              // Any nonzero value reads as true: 1 gives true and 0 gives false.
              _tmpUpdateRequired = _tmp_2 != 0;
            }
            _item.setUpdateRequired(_tmpUpdateRequired);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<LocalStateEntity> loadState(String id) {
    // The id is bound once here, so this LiveData always follows that one id. A null id binds
    // NULL, and since id = NULL is never true in SQL, no row matches.
    final String _sql = "SELECT * FROM local_states where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return new ComputableLiveData<LocalStateEntity>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected LocalStateEntity compute() {
        // The observer is registered once, as in loadStates, so writes to local_states trigger a
        // fresh lookup of the same id.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("local_states") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLastRequest = _cursor.getColumnIndexOrThrow("lastRequest");
          final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("lastUpdated");
          final int _cursorIndexOfUpdateTag = _cursor.getColumnIndexOrThrow("updateTag");
          final int _cursorIndexOfUpdateRequired = _cursor.getColumnIndexOrThrow("isUpdateRequired");
          final LocalStateEntity _result;
          // Only the first row is read. When none matches, null is posted to observers.
          if(_cursor.moveToFirst()) {
            _result = new LocalStateEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _result.setId(_tmpId);
            final Date _tmpLastRequest;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfLastRequest)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfLastRequest);
            }
            _tmpLastRequest = DateConverter.toDate(_tmp);
            _result.setLastRequest(_tmpLastRequest);
            final Date _tmpLastUpdated;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfLastUpdated);
            }
            _tmpLastUpdated = DateConverter.toDate(_tmp_1);
            _result.setLastUpdated(_tmpLastUpdated);
            final String _tmpUpdateTag;
            _tmpUpdateTag = _cursor.getString(_cursorIndexOfUpdateTag);
            _result.setUpdateTag(_tmpUpdateTag);
            final Boolean _tmpUpdateRequired;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfUpdateRequired)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfUpdateRequired);
            }
            if (_tmp_2 == null) {
              _tmpUpdateRequired = null;
            } else {
              _tmpUpdateRequired = _tmp_2 != 0;
            }
            _result.setUpdateRequired(_tmpUpdateRequired);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once this computable is garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LocalStateEntity loadStateSync(String id) {
    final String _sql = "SELECT * FROM local_states where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLastRequest = _cursor.getColumnIndexOrThrow("lastRequest");
      final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("lastUpdated");
      final int _cursorIndexOfUpdateTag = _cursor.getColumnIndexOrThrow("updateTag");
      final int _cursorIndexOfUpdateRequired = _cursor.getColumnIndexOrThrow("isUpdateRequired");
      final LocalStateEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new LocalStateEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final Date _tmpLastRequest;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastRequest)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastRequest);
        }
        _tmpLastRequest = DateConverter.toDate(_tmp);
        _result.setLastRequest(_tmpLastRequest);
        final Date _tmpLastUpdated;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _tmpLastUpdated = DateConverter.toDate(_tmp_1);
        _result.setLastUpdated(_tmpLastUpdated);
        final String _tmpUpdateTag;
        _tmpUpdateTag = _cursor.getString(_cursorIndexOfUpdateTag);
        _result.setUpdateTag(_tmpUpdateTag);
        final Boolean _tmpUpdateRequired;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfUpdateRequired)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfUpdateRequired);
        }
        if (_tmp_2 == null) {
          _tmpUpdateRequired = null;
        } else {
          _tmpUpdateRequired = _tmp_2 != 0;
        }
        _result.setUpdateRequired(_tmpUpdateRequired);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // This statement is used only once, so unlike the LiveData loaders it goes back to the pool
      // right after the cursor is closed.
      _statement.release();
    }
  }
}
