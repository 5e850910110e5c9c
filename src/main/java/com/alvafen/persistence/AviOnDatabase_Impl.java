package com.alvafen.persistence;

import androidx.room.a1.g;
import androidx.room.b0;
import androidx.room.i0;
import androidx.room.s0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database holding the single table local_notification; the CREATE TABLE text, the validation
 * map and both hashes must change together.
 */
public final class AviOnDatabase_Impl extends AviOnDatabase {
  /**
   * Volatile so a DAO published by one thread is seen fully built by other threads in the
   * double-checked lookup below.
   */
  private volatile AviOnLocalNotificationDao _aviOnLocalNotificationDao;

  @Override
  public AviOnLocalNotificationDao aviOnLocalNotificationDao() {
    // Lock-free fast path; the null check is repeated under the lock so only one DAO is ever
    // created.
    if (_aviOnLocalNotificationDao != null) {
      return _aviOnLocalNotificationDao;
    } else {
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
    // Rejects main-thread calls, since the delete, checkpoint and VACUUM below block on disk.
    super.assertNotMainThread();
    final b.p.a.b_2 _db = super.getOpenHelper().A();
    try {
      super.beginTransaction();
      _db.h("DELETE FROM `local_notification`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, after the transaction has ended, so the checkpoint and VACUUM happen even
      // when the DELETE throws; SQLite refuses VACUUM inside a transaction.
      super.endTransaction();
      _db.B("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.H()) {
        _db.h("VACUUM");
      }
    }
  }

  @Override
  protected i0 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only local_notification is tracked; there are no shadow tables or views.
    return new i0(this, _shadowTablesMap, _viewTables, "local_notification");
  }

  @Override
  protected b.p.a.c_2 createOpenHelper(b0 configuration) {
    final s0 _openCallback = new s0(configuration, new s0.a_2(2) {
      @Override
      public void createAllTables(b.p.a.b_2 _db) {
        _db.h("CREATE TABLE IF NOT EXISTS `local_notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `aviId` INTEGER NOT NULL, `locationId` INTEGER NOT NULL, `code` INTEGER NOT NULL, `level` TEXT NOT NULL, `action` TEXT NOT NULL, `status` TEXT NOT NULL, `target` TEXT NOT NULL, `targets` TEXT)");
        _db.h("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here must equal the first hash passed along with this callback.
        _db.h("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f2ad118c20454194f3ac11a189a8ece')");
      }

      @Override
      public void dropAllTables(b.p.a.b_2 _db) {
        _db.h("DROP TABLE IF EXISTS `local_notification`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void onCreate(b.p.a.b_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(b.p.a.b_2 _db) {
        // Stored before the callbacks run so they see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(b.p.a.b_2 _db) {
        androidx.room.a1.c_2.a(_db);
      }

      @Override
      protected s0.b_2 onValidateSchema(b.p.a.b_2 _db) {
        // Must mirror the CREATE TABLE above column by column; any difference returns false with
        // the expected and found layouts in the message.
        final HashMap<String, g.a_2> _columnsLocalNotification = new HashMap<String, g.a_2>(9);
        _columnsLocalNotification.put("id", new g.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLocalNotification.put("aviId", new g.a_2("aviId", "INTEGER", true, 0, null, 1));
        _columnsLocalNotification.put("locationId", new g.a_2("locationId", "INTEGER", true, 0, null, 1));
        _columnsLocalNotification.put("code", new g.a_2("code", "INTEGER", true, 0, null, 1));
        _columnsLocalNotification.put("level", new g.a_2("level", "TEXT", true, 0, null, 1));
        _columnsLocalNotification.put("action", new g.a_2("action", "TEXT", true, 0, null, 1));
        _columnsLocalNotification.put("status", new g.a_2("status", "TEXT", true, 0, null, 1));
        _columnsLocalNotification.put("target", new g.a_2("target", "TEXT", true, 0, null, 1));
        _columnsLocalNotification.put("targets", new g.a_2("targets", "TEXT", false, 0, null, 1));
        final HashSet<g.b_2> _foreignKeysLocalNotification = new HashSet<g.b_2>(0);
        final HashSet<g.d_2> _indicesLocalNotification = new HashSet<g.d_2>(0);
        final g _infoLocalNotification = new g("local_notification", _columnsLocalNotification, _foreignKeysLocalNotification, _indicesLocalNotification);
        final g _existingLocalNotification = g.a(_db, "local_notification");
        if (!_infoLocalNotification.equals(_existingLocalNotification)) {
          return new s0.b_2(false, "local_notification(com.alvafen.domain.AviOnLocalNotification).\n"
                  + " Expected:\n" + _infoLocalNotification + "\n"
                  + " Found:\n" + _existingLocalNotification);
        }
        return new s0.b_2(true, null);
      }

      @Override
      public void onPostMigrate(b.p.a.b_2 _db) {
      }
    }, "0f2ad118c20454194f3ac11a189a8ece", "81247fc65547b28d24a1f31536d2f3f0");
    final b.p.a.c_2.b_2 _sqliteConfig = b.p.a.c_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    return configuration.a.a(_sqliteConfig);
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AviOnLocalNotificationDao.class, AviOnLocalNotificationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
