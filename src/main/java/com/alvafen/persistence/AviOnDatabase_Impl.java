/*
 * Backs a Room database with one table, local_notification, at schema version 2. The
 * RoomOpenHelper delegate creates that table on a fresh file, validates it on open and forwards
 * lifecycle events to registered callbacks, while the DAO is built lazily and shared.
 */
package com.alvafen.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AviOnDatabase_Impl extends AviOnDatabase {
  /**
   * volatile lets the unsynchronized read in aviOnLocalNotificationDao see a fully published DAO
   * written by another thread.
   */
  private volatile AviOnLocalNotificationDao _aviOnLocalNotificationDao;

  @Override
  public AviOnLocalNotificationDao aviOnLocalNotificationDao() {
    if (_aviOnLocalNotificationDao != null) {
      return _aviOnLocalNotificationDao;
    } else {
      // The null check is repeated under the lock so two threads that both saw null still create
      // only one DAO.
      synchronized(this) {
        if(_aviOnLocalNotificationDao == null) {
          _aviOnLocalNotificationDao = new AviOnLocalNotificationDao_Impl(this);
        }
        return _aviOnLocalNotificationDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread by default; the work below blocks on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in Room's transaction so observers are notified once it commits.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `local_notification`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction ends, a full WAL checkpoint writes the deletions back into the main
      // database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // Skipped if an outer transaction is still open, because VACUUM cannot run inside one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty and only local_notification is
    // tracked for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_notification");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 passed to Delegate is the schema version; opening a file stored at another version
    // sends Room through its migration path.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `aviId` INTEGER NOT NULL, `locationId` INTEGER NOT NULL, `code` INTEGER NOT NULL, `level` TEXT NOT NULL, `action` TEXT NOT NULL, `status` TEXT NOT NULL, `target` TEXT NOT NULL, `targets` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash, which RoomOpenHelper compares with the one passed below
        // when the file is next opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f2ad118c20454194f3ac11a189a8ece')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `local_notification`");
        // Registered callbacks hear about the destructive migration after the table is dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and change tracking wired before callbacks see it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLocalNotification = new HashMap<String, TableInfo.Column>(9);
        // Column arguments are name, type, not-null flag, primary-key position (1 for id, 0
        // elsewhere), default value and a source marker.
        _columnsLocalNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLocalNotification.put("aviId", new TableInfo.Column("aviId", "INTEGER", true, 0, null, 1));
        _columnsLocalNotification.put("locationId", new TableInfo.Column("locationId", "INTEGER", true, 0, null, 1));
        _columnsLocalNotification.put("code", new TableInfo.Column("code", "INTEGER", true, 0, null, 1));
        _columnsLocalNotification.put("level", new TableInfo.Column("level", "TEXT", true, 0, null, 1));
        _columnsLocalNotification.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, 1));
        _columnsLocalNotification.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        _columnsLocalNotification.put("target", new TableInfo.Column("target", "TEXT", true, 0, null, 1));
        // targets is the only nullable column, matching the CREATE TABLE statement.
        _columnsLocalNotification.put("targets", new TableInfo.Column("targets", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalNotification = new TableInfo("local_notification", _columnsLocalNotification, _foreignKeysLocalNotification, _indicesLocalNotification);
        final TableInfo _existingLocalNotification = TableInfo.read(_db, "local_notification");
        // Any column, type or nullability difference from the on-disk table fails validation,
        // quoting both.
        if (!_infoLocalNotification.equals(_existingLocalNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "local_notification(com.alvafen.domain.AviOnLocalNotification).\n"
                  + " Expected:\n" + _infoLocalNotification + "\n"
                  + " Found:\n" + _existingLocalNotification);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "0f2ad118c20454194f3ac11a189a8ece", "81247fc65547b28d24a1f31536d2f3f0");
    // Wires that RoomOpenHelper in as the callback, so every create, open and migrate event
    // reaches the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO class to the type converters its implementation says it needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AviOnLocalNotificationDao.class, AviOnLocalNotificationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
