/*
 * Implements the payment-method data access over the `payment_methods` table of a Room database.
 * Writes bind a PaymentMethodEntity's six columns into cached SQL statements, and the bulk deletes
 * and the default-clearing update run through reusable shared statements. The one read turns
 * cursor rows back into entities inside a LiveData. Every write opens its own transaction and
 * marks it successful only after the statement returns, so a thrown exception rolls it back. The
 * read registers a table observer, so any later write to `payment_methods` re-runs the query and
 * emits a fresh list.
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
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class PaymentMethodDao_Impl extends PaymentMethodDao {
  /**
   * Every statement runs against this database: its transactions wrap each write, and its query
   * executor and invalidation tracker drive the LiveData read.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT OR REPLACE statement and binds one entity per execution;
   * insert(List) runs it once per element.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPaymentMethodEntity;

  /**
   * Update statement bound per entity; handle changes only the row whose id matches the entity's
   * id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPaymentMethodEntity;

  /**
   * Shared statements are compiled once and handed out by acquire, and each use must release the
   * statement so the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfClearDefault;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllNonPending;

  public PaymentMethodDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPaymentMethodEntity = new EntityInsertionAdapter<PaymentMethodEntity>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a new row that conflicts with an existing one on a unique key
        // delete the old row instead of failing, so re-inserting a known entity overwrites it.
        return "INSERT OR REPLACE INTO `payment_methods`(`id`,`publicIdentifier`,`isDefault`,`paymentMethodTypeId`,`localCreatedAt`,`cardInternalName`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PaymentMethodEntity value) {
        // Parameter numbers follow the column order in the query string above, so a reordered
        // column list needs the binds renumbered to match.
        stmt.bindLong(1, value.getId());
        if (value.getPublicIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPublicIdentifier());
        }
        final int _tmp;
        // isDefault is stored as an integer, true as 1 and false as 0; the read path treats any
        // nonzero value as true.
        _tmp = value.isDefault() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getPaymentMethodTypeId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getPaymentMethodTypeId());
        }
        if (value.getLocalCreatedAt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getLocalCreatedAt());
        }
        // Column 6 comes from the nested CardIssuer. A null issuer and an issuer with a null name
        // both store NULL, and the read path maps NULL back to a null issuer, so an issuer with a
        // null name comes back as null.
        final PaymentMethodEntity.CardIssuer _tmpCardIssuer;
        _tmpCardIssuer = value.getCardIssuer();
        if (_tmpCardIssuer != null) {
          if (_tmpCardIssuer.cardInternalName == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpCardIssuer.cardInternalName);
          }
        } else {
          stmt.bindNull(6);
        }
      }
    };
    this.__updateAdapterOfPaymentMethodEntity = new EntityDeletionOrUpdateAdapter<PaymentMethodEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT fails the statement on a constraint violation; because rows are matched
        // by id, an entity whose id has no row changes nothing and raises no error.
        return "UPDATE OR ABORT `payment_methods` SET `id` = ?,`publicIdentifier` = ?,`isDefault` = ?,`paymentMethodTypeId` = ?,`localCreatedAt` = ?,`cardInternalName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PaymentMethodEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getPublicIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPublicIdentifier());
        }
        final int _tmp;
        _tmp = value.isDefault() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getPaymentMethodTypeId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getPaymentMethodTypeId());
        }
        if (value.getLocalCreatedAt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getLocalCreatedAt());
        }
        final PaymentMethodEntity.CardIssuer _tmpCardIssuer;
        _tmpCardIssuer = value.getCardIssuer();
        if (_tmpCardIssuer != null) {
          if (_tmpCardIssuer.cardInternalName == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpCardIssuer.cardInternalName);
          }
        } else {
          stmt.bindNull(6);
        }
        // Parameter 7 is the WHERE id; it repeats parameter 1, so the row is found by the same id
        // it is written with.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM payment_methods";
        return _query;
      }
    };
    // Resets isDefault to 0 on every row in one statement; there is no WHERE clause.
    this.__preparedStmtOfClearDefault = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE payment_methods SET isDefault = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllNonPending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row is deleted when its type id is not 99 or its localCreatedAt is before the bound
        // cutoff. Under SQL NULL logic, a comparison with NULL is unknown. With cutoff 1000, a row
        // with type 99 and NULL localCreatedAt is kept, and a row with NULL type and NULL
        // timestamp is kept. A row with NULL type and localCreatedAt 500 is deleted by the second
        // test.
        final String _query = "DELETE FROM payment_methods WHERE paymentMethodTypeId <> 99 OR localCreatedAt < ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<PaymentMethodEntity> data) {
    // setTransactionSuccessful is reached only when insert returns. If the third of three entities
    // fails, endTransaction in finally rolls back the first two as well.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPaymentMethodEntity.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(PaymentMethodEntity data) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPaymentMethodEntity.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePaymentMethod(PaymentMethodEntity data) {
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the update; its affected-row count is not passed back to
      // the caller.
      __updateAdapterOfPaymentMethodEntity.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInsertAll(List<PaymentMethodEntity> data, long pendingCutoff) {
    __db.beginTransaction();
    try {
      // The superclass body runs inside this transaction, so all of its statements commit together
      // or are rolled back together if it throws.
      super.deleteInsertAll(data, pendingCutoff);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it goes back to the shared slot even when the delete throws.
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
  public void clearDefault() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearDefault.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearDefault.release(_stmt);
    }
  }

  @Override
  public void deleteAllNonPending(long pendingCutoff) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllNonPending.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The only placeholder takes the cutoff, which is compared with localCreatedAt, so it has to
      // be in the same units as the stored timestamps.
      _stmt.bindLong(_argIndex, pendingCutoff);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllNonPending.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PaymentMethodEntity>> loadPaymentMethods() {
    final String _sql = "SELECT * FROM payment_methods";
    // The query has no parameters, hence zero bind arguments; the acquired query object is kept
    // for the LiveData's lifetime and returned to the pool in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute on the database's query executor rather than the caller's
    // thread, and runs it again whenever invalidate is called.
    return new ComputableLiveData<List<PaymentMethodEntity>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<PaymentMethodEntity> compute() {
        // The observer is created on the first compute and reused afterwards, so repeated
        // recomputes register only one observer on `payment_methods`.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("payment_methods") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // A weak registration lets the tracker drop the observer once this LiveData is no longer
          // referenced, instead of the tracker keeping it alive.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute reads the whole table; the cursor is closed in finally even when a column
        // lookup throws.
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow resolves names to positions once per query and throws
          // IllegalArgumentException if a column is absent, so the read fails if the table lacks
          // any of these six columns.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfPublicIdentifier = _cursor.getColumnIndexOrThrow("publicIdentifier");
          final int _cursorIndexOfIsDefault = _cursor.getColumnIndexOrThrow("isDefault");
          final int _cursorIndexOfPaymentMethodTypeId = _cursor.getColumnIndexOrThrow("paymentMethodTypeId");
          final int _cursorIndexOfLocalCreatedAt = _cursor.getColumnIndexOrThrow("localCreatedAt");
          final int _cursorIndexOfCardInternalName = _cursor.getColumnIndexOrThrow("cardInternalName");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<PaymentMethodEntity> _result = new ArrayList<PaymentMethodEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PaymentMethodEntity.CardIssuer _tmpCardIssuer;
            final boolean _tmp_1;
            // A NULL cardInternalName produces no CardIssuer at all; otherwise a fresh CardIssuer
            // carries the stored name.
            _tmp_1 = _cursor.isNull(_cursorIndexOfCardInternalName);
            if (! _tmp_1) {
              _tmpCardIssuer = new PaymentMethodEntity.CardIssuer();
              _tmpCardIssuer.cardInternalName = _cursor.getString(_cursorIndexOfCardInternalName);
            }  else  {
              _tmpCardIssuer = null;
            }
            final PaymentMethodEntity _item;
            _item = new PaymentMethodEntity();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPublicIdentifier;
            _tmpPublicIdentifier = _cursor.getString(_cursorIndexOfPublicIdentifier);
            _item.setPublicIdentifier(_tmpPublicIdentifier);
            final boolean _tmpIsDefault;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDefault);
            _tmpIsDefault = _tmp_3 != 0;
            _item.setDefault(_tmpIsDefault);
            final Integer _tmpPaymentMethodTypeId;
            // Nullable columns are checked with isNull before they are read, so a NULL stays null
            // in the entity instead of becoming a number.
            if (_cursor.isNull(_cursorIndexOfPaymentMethodTypeId)) {
              _tmpPaymentMethodTypeId = null;
            } else {
              _tmpPaymentMethodTypeId = _cursor.getInt(_cursorIndexOfPaymentMethodTypeId);
            }
            _item.setPaymentMethodTypeId(_tmpPaymentMethodTypeId);
            final Long _tmpLocalCreatedAt;
            if (_cursor.isNull(_cursorIndexOfLocalCreatedAt)) {
              _tmpLocalCreatedAt = null;
            } else {
              _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            }
            _item.setLocalCreatedAt(_tmpLocalCreatedAt);
            _item.setCardIssuer(_tmpCardIssuer);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query object when this LiveData source is finalized; finalization has
      // no fixed timing.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
