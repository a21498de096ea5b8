/*
 * Implements PassengerDao on a Room database for the passengers table. Three statement adapters
 * are built once in the constructor: insert and update bind all thirteen columns from a
 * PassengerEntity, and delete binds only the id. Each write wraps its adapter in its own
 * transaction. Two readers run the same single-row query and map the row back to an entity,
 * turning SQL NULL into null and the stored long back into a Date through DateConverter.
 * loadPassenger returns LiveData that is recomputed whenever Room reports a change to the table,
 * while loadPassengerSync reads once on the calling thread.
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
import co.evmetec.hoponv2.database.entity.PassengerEntity;

import java.util.Date;
import java.util.Set;

/**
 * Maps PassengerEntity to the passengers table. The date of birth is stored as an epoch-millisecond
 * long. Both loads read the first row, since only one passenger is stored.
 */
@SuppressWarnings("unchecked")
public final class PassengerDao_Impl implements PassengerDao {
  /**
   * The database that every adapter and query here runs against.
   */
  private final RoomDatabase __db;

  /**
   * The adapters are created once and reuse their compiled statement across calls.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPassengerEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPassengerEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPassengerEntity;

  public PassengerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPassengerEntity = new EntityInsertionAdapter<PassengerEntity>(__db) {
      @Override
      public String createQuery() {
        // A row with the same id is replaced, so a new insert overwrites the stored passenger.
        return "INSERT OR REPLACE INTO `passengers`(`id`,`firstName`,`lastName`,`phoneCountryCode`,`phone`,`email`,`city`,`streetAddress`,`houseNumber`,`zip`,`photoUrl`,`oneSignalPlayerId`,`dateOfBirth`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassengerEntity value) {
        // Parameter indexes follow the column list in createQuery, from 1 for id to 13 for
        // dateOfBirth. Reordering one without the other writes values into the wrong columns.
        stmt.bindLong(1, value.getId());
        // A missing string binds SQL NULL rather than an empty string, so it reads back as null.
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getPhoneCountryCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneCountryCode());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhone());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmail());
        }
        if (value.getCity() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCity());
        }
        if (value.getStreetAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStreetAddress());
        }
        if (value.getHouseNumber() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getHouseNumber());
        }
        if (value.getZip() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getZip());
        }
        if (value.getPhotoUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPhotoUrl());
        }
        if (value.getOneSignalPlayerId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getOneSignalPlayerId());
        }
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getDateOfBirth());
        // The converter's result may be null, and it is bound as NULL; unboxing a null Long for
        // bindLong would throw.
        if (_tmp == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp);
        }
      }
    };
    this.__deletionAdapterOfPassengerEntity = new EntityDeletionOrUpdateAdapter<PassengerEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes by primary key only. The entity's other fields are ignored, and an id with no
        // row deletes nothing.
        return "DELETE FROM `passengers` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassengerEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPassengerEntity = new EntityDeletionOrUpdateAdapter<PassengerEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched. Updating an entity with id 5 runs SET id = 5 ... WHERE
        // id = 5, so the key itself never changes this way, and an id with no row updates nothing.
        return "UPDATE OR ABORT `passengers` SET `id` = ?,`firstName` = ?,`lastName` = ?,`phoneCountryCode` = ?,`phone` = ?,`email` = ?,`city` = ?,`streetAddress` = ?,`houseNumber` = ?,`zip` = ?,`photoUrl` = ?,`oneSignalPlayerId` = ?,`dateOfBirth` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassengerEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getPhoneCountryCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneCountryCode());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhone());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmail());
        }
        if (value.getCity() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCity());
        }
        if (value.getStreetAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStreetAddress());
        }
        if (value.getHouseNumber() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getHouseNumber());
        }
        if (value.getZip() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getZip());
        }
        if (value.getPhotoUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPhotoUrl());
        }
        if (value.getOneSignalPlayerId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getOneSignalPlayerId());
        }
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getDateOfBirth());
        if (_tmp == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp);
        }
        // Parameter 14 is the WHERE id, the same value as parameter 1.
        stmt.bindLong(14, value.getId());
      }
    };
  }

  @Override
  public void insertPassenger(PassengerEntity Passenger) {
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached. An
    // exception from the adapter therefore rolls the write back and is passed on to the caller.
    __db.beginTransaction();
    try {
      // Binds every column, so a field that is null on the new entity becomes NULL in the replaced
      // row; nothing is kept from the old row.
      __insertionAdapterOfPassengerEntity.insert(Passenger);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePassenger(PassengerEntity Passenger) {
    __db.beginTransaction();
    try {
      // Removes the row with the entity's id; finding no such row is not an error.
      __deletionAdapterOfPassengerEntity.handle(Passenger);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePassenger(PassengerEntity Passenger) {
    __db.beginTransaction();
    try {
      // Runs the UPDATE for the entity's id; an id that matches no row changes nothing and raises
      // no error.
      __updateAdapterOfPassengerEntity.handle(Passenger);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<PassengerEntity> loadPassenger() {
    // The query takes no arguments, hence the 0 passed to acquire. The statement is held until
    // this LiveData's ComputableLiveData is finalized.
    final String _sql = "SELECT * FROM passengers LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute on the query executor when the LiveData becomes active, and
    // again after each invalidate.
    return new ComputableLiveData<PassengerEntity>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected PassengerEntity compute() {
        // The observer is registered once, on the first compute. The tracker holds it only weakly,
        // so it lives as long as the _observer field here keeps it.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("passengers") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any insert, delete or update on the passengers table, including the writes above,
              // marks the data stale and schedules a fresh compute.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are looked up by name, so the column order of SELECT * does not matter. A
          // missing column throws IllegalArgumentException.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
          final int _cursorIndexOfPhoneCountryCode = _cursor.getColumnIndexOrThrow("phoneCountryCode");
          final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
          final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
          final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
          final int _cursorIndexOfStreetAddress = _cursor.getColumnIndexOrThrow("streetAddress");
          final int _cursorIndexOfHouseNumber = _cursor.getColumnIndexOrThrow("houseNumber");
          final int _cursorIndexOfZip = _cursor.getColumnIndexOrThrow("zip");
          final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
          final int _cursorIndexOfOneSignalPlayerId = _cursor.getColumnIndexOrThrow("oneSignalPlayerId");
          final int _cursorIndexOfDateOfBirth = _cursor.getColumnIndexOrThrow("dateOfBirth");
          final PassengerEntity _result;
          // An empty table delivers null to observers.
          if(_cursor.moveToFirst()) {
            _result = new PassengerEntity();
            final long _tmpId;
            // getString returns null for a NULL column, so the string fields read back null just
            // as they were bound.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            _result.setFirstName(_tmpFirstName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            _result.setLastName(_tmpLastName);
            final String _tmpPhoneCountryCode;
            _tmpPhoneCountryCode = _cursor.getString(_cursorIndexOfPhoneCountryCode);
            _result.setPhoneCountryCode(_tmpPhoneCountryCode);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            _result.setPhone(_tmpPhone);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            _result.setEmail(_tmpEmail);
            final String _tmpCity;
            _tmpCity = _cursor.getString(_cursorIndexOfCity);
            _result.setCity(_tmpCity);
            final String _tmpStreetAddress;
            _tmpStreetAddress = _cursor.getString(_cursorIndexOfStreetAddress);
            _result.setStreetAddress(_tmpStreetAddress);
            final String _tmpHouseNumber;
            _tmpHouseNumber = _cursor.getString(_cursorIndexOfHouseNumber);
            _result.setHouseNumber(_tmpHouseNumber);
            final String _tmpZip;
            _tmpZip = _cursor.getString(_cursorIndexOfZip);
            _result.setZip(_tmpZip);
            final String _tmpPhotoUrl;
            _tmpPhotoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
            _result.setPhotoUrl(_tmpPhotoUrl);
            final String _tmpOneSignalPlayerId;
            _tmpOneSignalPlayerId = _cursor.getString(_cursorIndexOfOneSignalPlayerId);
            _result.setOneSignalPlayerId(_tmpOneSignalPlayerId);
            final Date _tmpDateOfBirth;
            final Long _tmp;
            // isNull is checked first because getLong on NULL reads 0, which would turn a missing
            // birth date into a real date.
            if (_cursor.isNull(_cursorIndexOfDateOfBirth)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateOfBirth);
            }
            _tmpDateOfBirth = DateConverter.toDate(_tmp);
            _result.setDateOfBirth(_tmpDateOfBirth);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor closes on every path, including a throw from a column lookup. The statement
          // stays held for the next compute.
          _cursor.close();
        }
      }

      // The shared statement is released only when this object is collected, since every recompute
      // reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public PassengerEntity loadPassengerSync() {
    final String _sql = "SELECT * FROM passengers LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Blocks the calling thread until the row has been read.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfPhoneCountryCode = _cursor.getColumnIndexOrThrow("phoneCountryCode");
      final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
      final int _cursorIndexOfStreetAddress = _cursor.getColumnIndexOrThrow("streetAddress");
      final int _cursorIndexOfHouseNumber = _cursor.getColumnIndexOrThrow("houseNumber");
      final int _cursorIndexOfZip = _cursor.getColumnIndexOrThrow("zip");
      final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
      final int _cursorIndexOfOneSignalPlayerId = _cursor.getColumnIndexOrThrow("oneSignalPlayerId");
      final int _cursorIndexOfDateOfBirth = _cursor.getColumnIndexOrThrow("dateOfBirth");
      final PassengerEntity _result;
      // Returns null when the table is empty, so a caller must handle a missing passenger.
      if(_cursor.moveToFirst()) {
        _result = new PassengerEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final String _tmpPhoneCountryCode;
        _tmpPhoneCountryCode = _cursor.getString(_cursorIndexOfPhoneCountryCode);
        _result.setPhoneCountryCode(_tmpPhoneCountryCode);
        final String _tmpPhone;
        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        _result.setPhone(_tmpPhone);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        _result.setCity(_tmpCity);
        final String _tmpStreetAddress;
        _tmpStreetAddress = _cursor.getString(_cursorIndexOfStreetAddress);
        _result.setStreetAddress(_tmpStreetAddress);
        final String _tmpHouseNumber;
        _tmpHouseNumber = _cursor.getString(_cursorIndexOfHouseNumber);
        _result.setHouseNumber(_tmpHouseNumber);
        final String _tmpZip;
        _tmpZip = _cursor.getString(_cursorIndexOfZip);
        _result.setZip(_tmpZip);
        final String _tmpPhotoUrl;
        _tmpPhotoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
        _result.setPhotoUrl(_tmpPhotoUrl);
        final String _tmpOneSignalPlayerId;
        _tmpOneSignalPlayerId = _cursor.getString(_cursorIndexOfOneSignalPlayerId);
        _result.setOneSignalPlayerId(_tmpOneSignalPlayerId);
        final Date _tmpDateOfBirth;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDateOfBirth)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDateOfBirth);
        }
        _tmpDateOfBirth = DateConverter.toDate(_tmp);
        _result.setDateOfBirth(_tmpDateOfBirth);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData reader, this one releases the statement right after its single read.
      // Doing it in the finally block frees the statement on an exception too.
      _statement.release();
    }
  }
}
