/*
 * Backs PassengerProfileDao with SQL on the passenger_profiles table through a RoomDatabase held
 * for the object's life. Writes bind each entity field to one column, converting zoned times and
 * the request map to text and flattening Status into name and description. They run inside a
 * transaction, so a list lands whole or not at all. Reads rebuild entities from the same ten
 * columns in reverse and are wrapped in LiveData that recomputes on a background executor whenever
 * the table is invalidated. The insertion adapter and delete statement are built once in the
 * constructor and reused across calls.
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

import co.evmetec.hoponv2.database.converter.DateConverter;
import co.evmetec.hoponv2.database.converter.HOConverters;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.threeten.bp.ZonedDateTime;

/**
 * Maps PassengerProfileEntity to the passenger_profiles table. Dates are stored as ISO zoned text
 * and the request data as JSON.
 */
@SuppressWarnings("unchecked")
public final class PassengerProfileDao_Impl implements PassengerProfileDao {
  /**
   * Source of every transaction, cursor, query executor and invalidation tracker used below.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and the field-to-column binding that insertAll uses.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPassengerProfileEntity;

  /**
   * One converter instance shared by bind and compute, so writes and reads use the same text form
   * for dates.
   */
  private final DateConverter __dateConverter = new DateConverter();

  /**
   * Reusable DELETE statement; each deleteAll must acquire it and release it when done.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PassengerProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPassengerProfileEntity = new EntityInsertionAdapter<PassengerProfileEntity>(__db) {
      @Override
      public String createQuery() {
        // The ten placeholders are matched by position to the bind indexes below, from id at 1 to
        // description at 10; adding a column means changing both the column list and the bindings
        // together.
        return "INSERT OR REPLACE INTO `passenger_profiles`(`id`,`validFrom`,`validUntil`,`createdAt`,`updatedAt`,`profileId`,`profileName`,`requestData`,`name`,`description`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassengerProfileEntity value) {
        // id and profileId are primitive longs, so they are always bound as numbers and never as
        // NULL; an id that was never set binds 0.
        stmt.bindLong(1, value.getId());
        final String _tmp;
        // Whenever the converter yields null, the column gets SQL NULL instead of a string; the
        // same pattern repeats for the other three dates.
        _tmp = __dateConverter.toZonedDateTimeString(value.getValidFrom());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __dateConverter.toZonedDateTimeString(value.getValidUntil());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __dateConverter.toZonedDateTimeString(value.getCreatedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __dateConverter.toZonedDateTimeString(value.getUpdatedAt());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        stmt.bindLong(6, value.getProfileId());
        if (value.getProfileName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProfileName());
        }
        final String _tmp_4;
        // The map becomes one text value in column 8, which compute reads back through
        // HOConverters.StringToHashMap.
        _tmp_4 = HOConverters.hashMapToString(value.getRequestData());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_4);
        }
        // The embedded Status is flattened into name and description. A null status and a
        // status with both fields null are stored the same way.
        final PassengerProfileEntity.Status _tmpStatus;
        _tmpStatus = value.getStatus();
        if (_tmpStatus != null) {
          if (_tmpStatus.name == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpStatus.name);
          }
          if (_tmpStatus.description == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpStatus.description);
          }
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM passenger_profiles";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<PassengerProfileEntity> list) {
    // setTransactionSuccessful is reached only if every row was inserted, so a failure midway
    // makes endTransaction roll back the rows already written; an empty list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPassengerProfileEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is taken before the transaction and handed back in the finally block after it
    // ends, so it returns to reuse even if the delete throws.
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
  public LiveData<List<PassengerProfileEntity>> loadPassengerProfiles() {
    // The query takes no arguments, hence the bind count of 0 passed to acquire.
    final String _sql = "SELECT * FROM passenger_profiles";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute runs on the database's query executor when the LiveData becomes active and again
    // after each invalidate, each time rereading the whole table.
    return new ComputableLiveData<List<PassengerProfileEntity>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<PassengerProfileEntity> compute() {
        // The observer is created and registered only on the first compute; keeping it in this
        // field holds a strong reference, because the tracker keeps only a weak one.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("passenger_profiles") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any committed write to passenger_profiles, including insertAll and deleteAll here,
              // marks the data stale and schedules a fresh compute.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are located by name once per compute, so the SELECT * order does not matter,
          // and a missing column throws instead of reading the wrong one.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfValidFrom = _cursor.getColumnIndexOrThrow("validFrom");
          final int _cursorIndexOfValidUntil = _cursor.getColumnIndexOrThrow("validUntil");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
          final int _cursorIndexOfProfileId = _cursor.getColumnIndexOrThrow("profileId");
          final int _cursorIndexOfProfileName = _cursor.getColumnIndexOrThrow("profileName");
          final int _cursorIndexOfRequestData = _cursor.getColumnIndexOrThrow("requestData");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          // Sized from the row count; an empty table yields an empty list, never null.
          final List<PassengerProfileEntity> _result = new ArrayList<PassengerProfileEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PassengerProfileEntity.Status _tmpStatus;
            // Both columns NULL read back as no status at all.
            if (! (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfDescription))) {
              // If just one of the two columns holds a value, a Status is still built with null in
              // the other: name "approved" with description NULL gives a Status with name
              // "approved" and description null.
              _tmpStatus = new PassengerProfileEntity.Status();
              _tmpStatus.name = _cursor.getString(_cursorIndexOfName);
              _tmpStatus.description = _cursor.getString(_cursorIndexOfDescription);
            }  else  {
              _tmpStatus = null;
            }
            final PassengerProfileEntity _item;
            _item = new PassengerProfileEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final ZonedDateTime _tmpValidFrom;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfValidFrom);
            // Each stored date string goes back through the same converter; a NULL column reaches
            // it as null from getString.
            _tmpValidFrom = __dateConverter.StringToZoneDataTime(_tmp);
            _item.setValidFrom(_tmpValidFrom);
            final ZonedDateTime _tmpValidUntil;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfValidUntil);
            _tmpValidUntil = __dateConverter.StringToZoneDataTime(_tmp_1);
            _item.setValidUntil(_tmpValidUntil);
            final ZonedDateTime _tmpCreatedAt;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCreatedAt);
            _tmpCreatedAt = __dateConverter.StringToZoneDataTime(_tmp_2);
            _item.setCreatedAt(_tmpCreatedAt);
            final ZonedDateTime _tmpUpdatedAt;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfUpdatedAt);
            _tmpUpdatedAt = __dateConverter.StringToZoneDataTime(_tmp_3);
            _item.setUpdatedAt(_tmpUpdatedAt);
            final long _tmpProfileId;
            _tmpProfileId = _cursor.getLong(_cursorIndexOfProfileId);
            _item.setProfileId(_tmpProfileId);
            final String _tmpProfileName;
            _tmpProfileName = _cursor.getString(_cursorIndexOfProfileName);
            _item.setProfileName(_tmpProfileName);
            final HashMap<String, String> _tmpRequestData;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfRequestData);
            _tmpRequestData = HOConverters.StringToHashMap(_tmp_4);
            _item.setRequestData(_tmpRequestData);
            _item.setStatus(_tmpStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so a converter exception does not leak the cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query object is returned only when this computation object is garbage
        // collected, not when observers leave.
        _statement.release();
      }
    }.getLiveData();
  }
}
