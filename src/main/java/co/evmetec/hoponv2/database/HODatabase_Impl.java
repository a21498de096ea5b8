/*
 * Defines the app's local SQLite schema of five tables on top of Room and hands out the
 * data-access objects that read and write them. createOpenHelper builds the open helper, whose
 * delegate creates, drops, validates and opens the schema at version 10. createInvalidationTracker
 * names the same five tables, so observers are told when any of them changes. clearAllTables
 * empties every table in one transaction and then compacts the file. Each of the five DAO getters
 * builds its implementation on first call and returns that same instance afterwards, all bound to
 * this database object.
 */
package co.evmetec.hoponv2.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import co.evmetec.hoponv2.database.dao.LocalStateDao;
import co.evmetec.hoponv2.database.dao.LocalStateDao_Impl;
import co.evmetec.hoponv2.database.dao.PassengerDao;
import co.evmetec.hoponv2.database.dao.PassengerDao_Impl;
import co.evmetec.hoponv2.database.dao.PassengerProfileDao;
import co.evmetec.hoponv2.database.dao.PassengerProfileDao_Impl;
import co.evmetec.hoponv2.database.dao.PaymentMethodDao;
import co.evmetec.hoponv2.database.dao.PaymentMethodDao_Impl;
import co.evmetec.hoponv2.database.dao.PromotionsDao;
import co.evmetec.hoponv2.database.dao.PromotionsDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class HODatabase_Impl extends HODatabase {
  /**
   * Cached DAO instance, and the same holds for the four fields below. It is volatile so that a
   * thread seeing it non-null also sees a fully constructed object, which the unlocked first check
   * in the getter relies on.
   */
  private volatile LocalStateDao _localStateDao;

  private volatile PassengerDao _passengerDao;

  private volatile PassengerProfileDao _passengerProfileDao;

  private volatile PaymentMethodDao _paymentMethodDao;

  private volatile PromotionsDao _promotionsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 10 is handed to the delegate; RoomOpenHelper compares it with the version stored in
    // the file to decide whether to create, migrate or just open. The two hash strings after the
    // delegate are compared with the identity hash stored in room_master_table to detect a schema
    // that no longer matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Names, types and NOT NULL flags here must agree with the expected TableInfo for
        // payment_methods in validateMigration, or the check after a migration throws.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `payment_methods` (`id` INTEGER NOT NULL, `publicIdentifier` TEXT, `isDefault` INTEGER NOT NULL, `paymentMethodTypeId` INTEGER, `localCreatedAt` INTEGER, `cardInternalName` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_states` (`id` TEXT NOT NULL, `lastRequest` INTEGER, `lastUpdated` INTEGER, `updateTag` TEXT, `isUpdateRequired` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `passengers` (`id` INTEGER NOT NULL, `firstName` TEXT, `lastName` TEXT, `phoneCountryCode` TEXT, `phone` TEXT, `email` TEXT, `city` TEXT, `streetAddress` TEXT, `houseNumber` TEXT, `zip` TEXT, `photoUrl` TEXT, `oneSignalPlayerId` TEXT, `dateOfBirth` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `passenger_profiles` (`id` INTEGER NOT NULL, `validFrom` TEXT, `validUntil` TEXT, `createdAt` TEXT, `updatedAt` TEXT, `profileId` INTEGER NOT NULL, `profileName` TEXT, `requestData` TEXT, `name` TEXT, `description` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `promotions` (`id` INTEGER NOT NULL, `placement` TEXT, `isEnabled` INTEGER NOT NULL, `promotionText` TEXT, PRIMARY KEY(`id`))");
        // room_master_table keeps a single row with id 42; INSERT OR REPLACE overwrites it on each
        // creation, and its identity_hash must equal the first hash passed to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c4fb634bd45c78d5bd5e5f308aacd939\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the five entity tables are dropped; room_master_table survives, and createAllTables
        // later replaces its hash row.
        _db.execSQL("DROP TABLE IF EXISTS `payment_methods`");
        _db.execSQL("DROP TABLE IF EXISTS `local_states`");
        _db.execSQL("DROP TABLE IF EXISTS `passengers`");
        _db.execSQL("DROP TABLE IF EXISTS `passenger_profiles`");
        _db.execSQL("DROP TABLE IF EXISTS `promotions`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks registered on the database builder, if any, run in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialised before the user callbacks run,
        // so a callback that queries or observes already goes through this connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each of the five blocks builds the expected TableInfo of one table and compares it with
        // what TableInfo.read finds on disk; the first mismatch throws and stops the open. Column
        // takes the name, type affinity, not-null flag and primary-key position, where 0 means not
        // in the key and 1 the first key column. For example, isDefault is INTEGER NOT NULL and
        // not part of the key, so it becomes ("INTEGER", true, 0).
        final HashMap<String, TableInfo.Column> _columnsPaymentMethods = new HashMap<String, TableInfo.Column>(6);
        _columnsPaymentMethods.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPaymentMethods.put("publicIdentifier", new TableInfo.Column("publicIdentifier", "TEXT", false, 0));
        _columnsPaymentMethods.put("isDefault", new TableInfo.Column("isDefault", "INTEGER", true, 0));
        _columnsPaymentMethods.put("paymentMethodTypeId", new TableInfo.Column("paymentMethodTypeId", "INTEGER", false, 0));
        _columnsPaymentMethods.put("localCreatedAt", new TableInfo.Column("localCreatedAt", "INTEGER", false, 0));
        _columnsPaymentMethods.put("cardInternalName", new TableInfo.Column("cardInternalName", "TEXT", false, 0));
        // Empty sets mean the table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPaymentMethods = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPaymentMethods = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPaymentMethods = new TableInfo("payment_methods", _columnsPaymentMethods, _foreignKeysPaymentMethods, _indicesPaymentMethods);
        final TableInfo _existingPaymentMethods = TableInfo.read(_db, "payment_methods");
        if (! _infoPaymentMethods.equals(_existingPaymentMethods)) {
          throw new IllegalStateException("Migration didn't properly handle payment_methods(co.evmetec.hoponv2.database.entity.PaymentMethodEntity).\n"
                  + " Expected:\n" + _infoPaymentMethods + "\n"
                  + " Found:\n" + _existingPaymentMethods);
        }
        // local_states is the one table keyed by a TEXT id, and its isUpdateRequired flag is a
        // nullable INTEGER, unlike the NOT NULL flags in the other tables.
        final HashMap<String, TableInfo.Column> _columnsLocalStates = new HashMap<String, TableInfo.Column>(5);
        _columnsLocalStates.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsLocalStates.put("lastRequest", new TableInfo.Column("lastRequest", "INTEGER", false, 0));
        _columnsLocalStates.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
        _columnsLocalStates.put("updateTag", new TableInfo.Column("updateTag", "TEXT", false, 0));
        _columnsLocalStates.put("isUpdateRequired", new TableInfo.Column("isUpdateRequired", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalStates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalStates = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalStates = new TableInfo("local_states", _columnsLocalStates, _foreignKeysLocalStates, _indicesLocalStates);
        final TableInfo _existingLocalStates = TableInfo.read(_db, "local_states");
        if (! _infoLocalStates.equals(_existingLocalStates)) {
          throw new IllegalStateException("Migration didn't properly handle local_states(co.evmetec.hoponv2.database.entity.LocalStateEntity).\n"
                  + " Expected:\n" + _infoLocalStates + "\n"
                  + " Found:\n" + _existingLocalStates);
        }
        // The column maps are compared as a whole, so one extra or missing column among these 13
        // makes equals fail.
        final HashMap<String, TableInfo.Column> _columnsPassengers = new HashMap<String, TableInfo.Column>(13);
        _columnsPassengers.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPassengers.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0));
        _columnsPassengers.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0));
        _columnsPassengers.put("phoneCountryCode", new TableInfo.Column("phoneCountryCode", "TEXT", false, 0));
        _columnsPassengers.put("phone", new TableInfo.Column("phone", "TEXT", false, 0));
        _columnsPassengers.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsPassengers.put("city", new TableInfo.Column("city", "TEXT", false, 0));
        _columnsPassengers.put("streetAddress", new TableInfo.Column("streetAddress", "TEXT", false, 0));
        _columnsPassengers.put("houseNumber", new TableInfo.Column("houseNumber", "TEXT", false, 0));
        _columnsPassengers.put("zip", new TableInfo.Column("zip", "TEXT", false, 0));
        _columnsPassengers.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", false, 0));
        _columnsPassengers.put("oneSignalPlayerId", new TableInfo.Column("oneSignalPlayerId", "TEXT", false, 0));
        _columnsPassengers.put("dateOfBirth", new TableInfo.Column("dateOfBirth", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPassengers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPassengers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPassengers = new TableInfo("passengers", _columnsPassengers, _foreignKeysPassengers, _indicesPassengers);
        final TableInfo _existingPassengers = TableInfo.read(_db, "passengers");
        if (! _infoPassengers.equals(_existingPassengers)) {
          throw new IllegalStateException("Migration didn't properly handle passengers(co.evmetec.hoponv2.database.entity.PassengerEntity).\n"
                  + " Expected:\n" + _infoPassengers + "\n"
                  + " Found:\n" + _existingPassengers);
        }
        final HashMap<String, TableInfo.Column> _columnsPassengerProfiles = new HashMap<String, TableInfo.Column>(10);
        _columnsPassengerProfiles.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPassengerProfiles.put("validFrom", new TableInfo.Column("validFrom", "TEXT", false, 0));
        _columnsPassengerProfiles.put("validUntil", new TableInfo.Column("validUntil", "TEXT", false, 0));
        _columnsPassengerProfiles.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
        _columnsPassengerProfiles.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0));
        // Apart from id, profileId is the only NOT NULL column in passenger_profiles, matching the
        // CREATE statement above.
        _columnsPassengerProfiles.put("profileId", new TableInfo.Column("profileId", "INTEGER", true, 0));
        _columnsPassengerProfiles.put("profileName", new TableInfo.Column("profileName", "TEXT", false, 0));
        _columnsPassengerProfiles.put("requestData", new TableInfo.Column("requestData", "TEXT", false, 0));
        _columnsPassengerProfiles.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPassengerProfiles.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPassengerProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPassengerProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPassengerProfiles = new TableInfo("passenger_profiles", _columnsPassengerProfiles, _foreignKeysPassengerProfiles, _indicesPassengerProfiles);
        final TableInfo _existingPassengerProfiles = TableInfo.read(_db, "passenger_profiles");
        if (! _infoPassengerProfiles.equals(_existingPassengerProfiles)) {
          throw new IllegalStateException("Migration didn't properly handle passenger_profiles(co.evmetec.hoponv2.database.entity.PassengerProfileEntity).\n"
                  + " Expected:\n" + _infoPassengerProfiles + "\n"
                  + " Found:\n" + _existingPassengerProfiles);
        }
        final HashMap<String, TableInfo.Column> _columnsPromotions = new HashMap<String, TableInfo.Column>(4);
        _columnsPromotions.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPromotions.put("placement", new TableInfo.Column("placement", "TEXT", false, 0));
        _columnsPromotions.put("isEnabled", new TableInfo.Column("isEnabled", "INTEGER", true, 0));
        _columnsPromotions.put("promotionText", new TableInfo.Column("promotionText", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPromotions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPromotions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPromotions = new TableInfo("promotions", _columnsPromotions, _foreignKeysPromotions, _indicesPromotions);
        final TableInfo _existingPromotions = TableInfo.read(_db, "promotions");
        if (! _infoPromotions.equals(_existingPromotions)) {
          throw new IllegalStateException("Migration didn't properly handle promotions(co.evmetec.hoponv2.database.entity.PromotionEntity).\n"
                  + " Expected:\n" + _infoPromotions + "\n"
                  + " Found:\n" + _existingPromotions);
        }
      }
    }, "c4fb634bd45c78d5bd5e5f308aacd939", "8e33a2d0cbb3d649f4192d07aac1d876");
    // The helper takes the database name from the builder's configuration and the open callback
    // above; the factory in that configuration decides which SQLite implementation actually opens
    // the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names must match the tables created above; observed queries are notified only about changes
    // to tables listed here.
    return new InvalidationTracker(this, "payment_methods","local_states","passengers","passenger_profiles","promotions");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the builder allowed main-thread queries, since the
    // deletes and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction; if any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls every delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `payment_methods`");
      _db.execSQL("DELETE FROM `local_states`");
      _db.execSQL("DELETE FROM `passengers`");
      _db.execSQL("DELETE FROM `passenger_profiles`");
      _db.execSQL("DELETE FROM `promotions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether it committed or not; the checkpoint moves
      // write-ahead log pages into the main file, and the cursor is closed at once because only
      // the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so it is skipped while a caller still
      // holds an outer one; the space freed by the deletes is then not reclaimed on this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PaymentMethodDao paymentMethodDao() {
    // Unlocked fast path. The field is only ever assigned once, from null, so later calls skip the
    // lock. The re-check inside synchronized ensures that two threads racing past the first check
    // still build a single PaymentMethodDao_Impl.
    if (_paymentMethodDao != null) {
      return _paymentMethodDao;
    } else {
      synchronized(this) {
        if(_paymentMethodDao == null) {
          _paymentMethodDao = new PaymentMethodDao_Impl(this);
        }
        return _paymentMethodDao;
      }
    }
  }

  @Override
  public LocalStateDao localStateDao() {
    // Same double-checked lazy creation as paymentMethodDao, caching one LocalStateDao_Impl per
    // database.
    if (_localStateDao != null) {
      return _localStateDao;
    } else {
      synchronized(this) {
        if(_localStateDao == null) {
          _localStateDao = new LocalStateDao_Impl(this);
        }
        return _localStateDao;
      }
    }
  }

  @Override
  public PassengerDao passengerDao() {
    // Same pattern, caching one PassengerDao_Impl.
    if (_passengerDao != null) {
      return _passengerDao;
    } else {
      synchronized(this) {
        if(_passengerDao == null) {
          _passengerDao = new PassengerDao_Impl(this);
        }
        return _passengerDao;
      }
    }
  }

  @Override
  public PassengerProfileDao passengerProfileDao() {
    // Same pattern, caching one PassengerProfileDao_Impl.
    if (_passengerProfileDao != null) {
      return _passengerProfileDao;
    } else {
      synchronized(this) {
        if(_passengerProfileDao == null) {
          _passengerProfileDao = new PassengerProfileDao_Impl(this);
        }
        return _passengerProfileDao;
      }
    }
  }

  @Override
  public PromotionsDao promotionsDao() {
    // Same pattern, caching one PromotionsDao_Impl.
    if (_promotionsDao != null) {
      return _promotionsDao;
    } else {
      synchronized(this) {
        if(_promotionsDao == null) {
          _promotionsDao = new PromotionsDao_Impl(this);
        }
        return _promotionsDao;
      }
    }
  }
}
