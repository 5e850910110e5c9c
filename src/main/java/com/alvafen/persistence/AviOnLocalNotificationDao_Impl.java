/*
 * Stores, removes and reads notification rows in the local_notification table for Room. Writes go
 * through prepared insert, delete and update adapters or shared DELETE statements, and each write
 * runs in its own transaction. Reads turn cursor rows back into AviOnLocalNotification objects.
 * One converter instance turns the code, level, action, status, target and targets fields into
 * column values when writing and back into objects when reading. Single-row lookups return a row
 * or null, the list query returns LiveData that runs again when the table changes, and the count
 * returns a plain int.
 */
package com.alvafen.persistence;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationConverter;
import com.alvafen.domain.AviOnLocalNotificationLevel;
import com.alvafen.domain.AviOnLocalNotificationStatus;
import com.alvafen.domain.TargetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class AviOnLocalNotificationDao_Impl implements AviOnLocalNotificationDao {
  /**
   * Database that every statement, transaction and the invalidation tracker below go through; all
   * adapters and shared statements are built against it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Compiled once and reused for every insert; it binds all nine columns from the entity in the
   * order of the INSERT column list.
   */
  private final EntityInsertionAdapter<AviOnLocalNotification> __insertionAdapterOfAviOnLocalNotification;

  /**
   * Deletes by primary key only, so only the id of the passed entity matters.
   */
  private final EntityDeletionOrUpdateAdapter<AviOnLocalNotification> __deletionAdapterOfAviOnLocalNotification;

  private final EntityDeletionOrUpdateAdapter<AviOnLocalNotification> __updateAdapterOfAviOnLocalNotification;

  /**
   * Shared statements are compiled on first use and handed out through acquire/release, so each
   * caller must release the one it acquired.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteForTarget;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * One converter for every bind and every read in this class, so how a field is stored depends
   * only on its toInt/toString methods and the matching to… methods used when reading.
   */
  private final AviOnLocalNotificationConverter __aviOnLocalNotificationConverter = new AviOnLocalNotificationConverter();

  public AviOnLocalNotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAviOnLocalNotification = new EntityInsertionAdapter<AviOnLocalNotification>(__db) {
      @Override
      public String createQuery() {
        // nullif binds an id of 0 as NULL, so an unsaved entity with id 0 lets SQLite choose the
        // key when id is an integer primary key; any other id is inserted as given, and under OR
        // ABORT a clash with an existing row throws and aborts the statement.
        return "INSERT OR ABORT INTO `local_notification` (`id`,`aviId`,`locationId`,`code`,`level`,`action`,`status`,`target`,`targets`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AviOnLocalNotification value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAviId());
        stmt.bindLong(3, value.getLocationId());
        // Each converted field is bound as NULL when the converter returns null and as its value
        // otherwise; code is stored as an integer and the other five fields as text.
        final Integer _tmp;
        _tmp = __aviOnLocalNotificationConverter.toInt(value.getCode());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __aviOnLocalNotificationConverter.toString(value.getLevel());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __aviOnLocalNotificationConverter.toString(value.getAction());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __aviOnLocalNotificationConverter.toString(value.getStatus());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __aviOnLocalNotificationConverter.toString(value.getTarget());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = __aviOnLocalNotificationConverter.toString(value.getTargets());
        if (_tmp_5 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_5);
        }
      }
    };
    this.__deletionAdapterOfAviOnLocalNotification = new EntityDeletionOrUpdateAdapter<AviOnLocalNotification>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so changes to the other fields of the passed entity have no
        // effect on which row is removed.
        return "DELETE FROM `local_notification` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AviOnLocalNotification value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfAviOnLocalNotification = new EntityDeletionOrUpdateAdapter<AviOnLocalNotification>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is rewritten for the row whose id equals the entity's id; if
        // no row has that id, nothing changes.
        return "UPDATE OR ABORT `local_notification` SET `id` = ?,`aviId` = ?,`locationId` = ?,`code` = ?,`level` = ?,`action` = ?,`status` = ?,`target` = ?,`targets` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AviOnLocalNotification value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAviId());
        stmt.bindLong(3, value.getLocationId());
        final Integer _tmp;
        _tmp = __aviOnLocalNotificationConverter.toInt(value.getCode());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __aviOnLocalNotificationConverter.toString(value.getLevel());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __aviOnLocalNotificationConverter.toString(value.getAction());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __aviOnLocalNotificationConverter.toString(value.getStatus());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __aviOnLocalNotificationConverter.toString(value.getTarget());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = __aviOnLocalNotificationConverter.toString(value.getTargets());
        if (_tmp_5 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_5);
        }
        // The tenth argument repeats the id for the WHERE clause, so the row is found and
        // rewritten with the same id.
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfDeleteForTarget = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The target is compared as the text produced by the converter, the same form used when
        // rows are written.
        final String _query = "DELETE FROM local_notification WHERE target = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM local_notification";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AviOnLocalNotification localNotificationItem) {
    // Throws if called inside a suspending transaction. If the insert throws,
    // setTransactionSuccessful is skipped, so endTransaction rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAviOnLocalNotification.insert(localNotificationItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AviOnLocalNotification localNotificationItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE; when no row has that id, nothing is removed and
      // no error is raised.
      __deletionAdapterOfAviOnLocalNotification.handle(localNotificationItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AviOnLocalNotification localNotificationItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses the same transaction pattern as insert; a conflict under OR ABORT throws and the
      // update is rolled back.
      __updateAdapterOfAviOnLocalNotification.handle(localNotificationItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteForTarget(final TargetItem targetItem) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForTarget.acquire();
    int _argIndex = 1;
    final String _tmp;
    // The target goes through the same toString used when writing rows. A null result binds NULL,
    // and target = NULL is never true in SQL, so then no rows are deleted.
    _tmp = __aviOnLocalNotificationConverter.toString(targetItem);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    // The statement is bound before the transaction starts; only the execution itself is inside
    // it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement is released after the transaction ends, even on failure, so it can be
      // acquired again.
      __preparedStmtOfDeleteForTarget.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // No arguments to bind, so the shared statement is executed as acquired.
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
  public AviOnLocalNotification queryNotificationByAviId(final long aviId, final long locationId) {
    final String _sql = "SELECT * FROM local_notification WHERE aviId = ? AND locationId = ? LIMIT 1";
    // Pooled query with room for two arguments; it is returned to the pool in the finally block
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, aviId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, locationId);
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so the query runs to completion on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a missing column throws instead of reading the wrong
      // position.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAviId = CursorUtil.getColumnIndexOrThrow(_cursor, "aviId");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      final int _cursorIndexOfTargets = CursorUtil.getColumnIndexOrThrow(_cursor, "targets");
      final AviOnLocalNotification _result;
      // LIMIT 1 leaves at most one row; when none matches, null is returned, so callers must
      // handle a missing notification.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        // id is read as an int, while aviId and locationId are read as longs, matching the
        // constructor's parameter types.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpAviId;
        _tmpAviId = _cursor.getLong(_cursorIndexOfAviId);
        final long _tmpLocationId;
        _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
        final AviOnLocalNotificationCode _tmpCode;
        final Integer _tmp;
        // A NULL column is passed to the converter as null, not as 0, and the converter decides
        // what null maps to.
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfCode);
        }
        _tmpCode = __aviOnLocalNotificationConverter.toAviOnLocalNotificationCode(_tmp);
        final AviOnLocalNotificationLevel _tmpLevel;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLevel)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfLevel);
        }
        _tmpLevel = __aviOnLocalNotificationConverter.toAviOnLocalNotificationLevel(_tmp_1);
        final Map<String, String> _tmpAction;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfAction);
        }
        // action is stored as text and turned back into a string-to-string map.
        _tmpAction = __aviOnLocalNotificationConverter.toMap(_tmp_2);
        final AviOnLocalNotificationStatus _tmpStatus;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfStatus);
        }
        _tmpStatus = __aviOnLocalNotificationConverter.toAviOnLocalNotificationStatus(_tmp_3);
        final TargetItem _tmpTarget;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTarget)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfTarget);
        }
        _tmpTarget = __aviOnLocalNotificationConverter.toTargetItem(_tmp_4);
        final List<TargetItem> _tmpTargets;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTargets)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfTargets);
        }
        // targets holds a whole list of target items in one text column.
        _tmpTargets = __aviOnLocalNotificationConverter.toTargetItemList(_tmp_5);
        _result = new AviOnLocalNotification(_tmpId,_tmpAviId,_tmpLocationId,_tmpCode,_tmpLevel,_tmpAction,_tmpStatus,_tmpTarget,_tmpTargets);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query is returned to its pool, on both the found and the
      // not-found path.
      _statement.release();
    }
  }

  @Override
  public AviOnLocalNotification queryNotificationByCodeAndTarget(final int code,
      final TargetItem targetItem) {
    // Only rows whose status is 'created' match, so a code and target pair on a row with another
    // status returns null. The code is compared as a raw int, so it must be the same number that
    // toInt stores.
    final String _sql = "SELECT * FROM local_notification WHERE code = ? AND target = ? AND status = 'created' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, code);
    _argIndex = 2;
    final String _tmp;
    _tmp = __aviOnLocalNotificationConverter.toString(targetItem);
    // A null converted target binds NULL, which matches no row, so the method then returns null.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAviId = CursorUtil.getColumnIndexOrThrow(_cursor, "aviId");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      final int _cursorIndexOfTargets = CursorUtil.getColumnIndexOrThrow(_cursor, "targets");
      final AviOnLocalNotification _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpAviId;
        _tmpAviId = _cursor.getLong(_cursorIndexOfAviId);
        final long _tmpLocationId;
        _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
        final AviOnLocalNotificationCode _tmpCode;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfCode);
        }
        _tmpCode = __aviOnLocalNotificationConverter.toAviOnLocalNotificationCode(_tmp_1);
        final AviOnLocalNotificationLevel _tmpLevel;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLevel)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLevel);
        }
        _tmpLevel = __aviOnLocalNotificationConverter.toAviOnLocalNotificationLevel(_tmp_2);
        final Map<String, String> _tmpAction;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAction);
        }
        _tmpAction = __aviOnLocalNotificationConverter.toMap(_tmp_3);
        final AviOnLocalNotificationStatus _tmpStatus;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfStatus);
        }
        _tmpStatus = __aviOnLocalNotificationConverter.toAviOnLocalNotificationStatus(_tmp_4);
        final TargetItem _tmpTarget;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTarget)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfTarget);
        }
        _tmpTarget = __aviOnLocalNotificationConverter.toTargetItem(_tmp_5);
        final List<TargetItem> _tmpTargets;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTargets)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfTargets);
        }
        _tmpTargets = __aviOnLocalNotificationConverter.toTargetItemList(_tmp_6);
        _result = new AviOnLocalNotification(_tmpId,_tmpAviId,_tmpLocationId,_tmpCode,_tmpLevel,_tmpAction,_tmpStatus,_tmpTarget,_tmpTargets);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<AviOnLocalNotification>> queryAllNotifications(final long locationId) {
    // Returns only 'created' rows for the location, highest id first: ids 7, 5 and 3 come back in
    // that order.
    final String _sql = "SELECT * FROM local_notification WHERE locationId = ? AND status = 'created' ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, locationId);
    // The LiveData runs call again whenever the invalidation tracker reports a change to
    // local_notification; false means each run is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"local_notification"}, false, new Callable<List<AviOnLocalNotification>>() {
      @Override
      protected void finalize() {
        // The statement is reused on every run, so it is released only when this callable is
        // finalized, not after each query.
        _statement.release();
      }

      @Override
      public List<AviOnLocalNotification> call() throws Exception {
        // Each run opens a fresh cursor over the same bound statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAviId = CursorUtil.getColumnIndexOrThrow(_cursor, "aviId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
          final int _cursorIndexOfTargets = CursorUtil.getColumnIndexOrThrow(_cursor, "targets");
          // Sized from the cursor's row count; when no rows match, the result is an empty list,
          // not null.
          final List<AviOnLocalNotification> _result = new ArrayList<AviOnLocalNotification>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AviOnLocalNotification _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final long _tmpAviId;
            _tmpAviId = _cursor.getLong(_cursorIndexOfAviId);
            final long _tmpLocationId;
            _tmpLocationId = _cursor.getLong(_cursorIndexOfLocationId);
            final AviOnLocalNotificationCode _tmpCode;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCode);
            }
            _tmpCode = __aviOnLocalNotificationConverter.toAviOnLocalNotificationCode(_tmp);
            final AviOnLocalNotificationLevel _tmpLevel;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLevel)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfLevel);
            }
            _tmpLevel = __aviOnLocalNotificationConverter.toAviOnLocalNotificationLevel(_tmp_1);
            final Map<String, String> _tmpAction;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAction)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAction);
            }
            _tmpAction = __aviOnLocalNotificationConverter.toMap(_tmp_2);
            final AviOnLocalNotificationStatus _tmpStatus;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfStatus);
            }
            _tmpStatus = __aviOnLocalNotificationConverter.toAviOnLocalNotificationStatus(_tmp_3);
            final TargetItem _tmpTarget;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfTarget)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfTarget);
            }
            _tmpTarget = __aviOnLocalNotificationConverter.toTargetItem(_tmp_4);
            final List<TargetItem> _tmpTargets;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfTargets)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfTargets);
            }
            _tmpTargets = __aviOnLocalNotificationConverter.toTargetItemList(_tmp_5);
            // Rows are added in cursor order, which keeps the ORDER BY id DESC order.
            _item = new AviOnLocalNotification(_tmpId,_tmpAviId,_tmpLocationId,_tmpCode,_tmpLevel,_tmpAction,_tmpStatus,_tmpTarget,_tmpTargets);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays bound for the next run.
          _cursor.close();
        }
      }
    });
  }

  @Override
  public int countNotifications(final long locationId) {
    // Counts only 'created' rows for one location, the same filter as the list query.
    final String _sql = "SELECT COUNT(*) FROM local_notification WHERE locationId = ? AND status = 'created'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, locationId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the fallback of 0 only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // Reports no external type converters for this class; the converter it uses is the one created
    // in its own field.
    return Collections.emptyList();
  }
}
