/*
 * Stores per-user rows in the user_stats table through Room for UserStatsDao. The insert and
 * update adapters bind the four UserStats fields and write NULL for a null username. Each write
 * runs in its own transaction: insert reports the row id and update the number of rows changed.
 * get looks a row up by username.
 */
package com.lanvino.common.analytics.cp.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserStatsDao_Impl implements UserStatsDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<UserStats> __insertionAdapterOfUserStats;

  private final EntityDeletionOrUpdateAdapter<UserStats> __updateAdapterOfUserStats;

  public UserStatsDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfUserStats = new EntityInsertionAdapter<UserStats>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity with id 0 binds the id as NULL,
        // while id 7 binds as 7.
        return "INSERT OR REPLACE INTO `user_stats` (`id`,`username`,`report_period_start`,`number_of_crashes`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserStats value) {
        stmt.bindLong(1, value.getId());
        // Username is the only field read as an object here, so it alone needs a bindNull branch;
        // the other fields are bound as longs.
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        stmt.bindLong(3, value.getReportPeriodStart());
        stmt.bindLong(4, value.getNumberOfCrashes());
      }
    };
    this.__updateAdapterOfUserStats = new EntityDeletionOrUpdateAdapter<UserStats>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `user_stats` SET `id` = ?,`username` = ?,`report_period_start` = ?,`number_of_crashes` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserStats value) {
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        stmt.bindLong(3, value.getReportPeriodStart());
        stmt.bindLong(4, value.getNumberOfCrashes());
        // The fifth placeholder is the WHERE id, bound from the same getId() as SET id, so the row
        // keeps its id.
        stmt.bindLong(5, value.getId());
      }
    };
  }

  @Override
  public long insert(final UserStats userStats) {
    db.assertNotSuspendingTransaction();
    // The -1 survives only if insertAndReturnId throws, and then the exception, not this value,
    // leaves the method; otherwise the row id from the insert is returned after endTransaction in
    // the finally block commits.
    long _result = -1L;
    db.beginTransaction();
    try {
      _result = __insertionAdapterOfUserStats.insertAndReturnId(userStats);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int update(final UserStats userStats) {
    db.assertNotSuspendingTransaction();
    int _total = 0;
    db.beginTransaction();
    try {
      // handle gives the number of rows the UPDATE touched, which is 0 when no row has this id.
      _total +=__updateAdapterOfUserStats.handle(userStats);
      db.setTransactionSuccessful();
      return _total;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public UserStats get(final String username) {
    final String _sql = "\nSELECT *\nFROM user_stats\nWHERE username = ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null username binds NULL, and since username = NULL is never true in SQL, get(null)
    // returns null even when rows with a null username exist.
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfReportPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "report_period_start");
      final int _cursorIndexOfNumberOfCrashes = CursorUtil.getColumnIndexOrThrow(_cursor, "number_of_crashes");
      final UserStats _result;
      // There is no ORDER BY, so when several rows share a username, SQLite decides which one
      // comes first; only that one is returned, and no match gives null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUsername;
        // isNull is checked first so that a NULL column becomes a null String in the entity.
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final long _tmpReportPeriodStart;
        _tmpReportPeriodStart = _cursor.getLong(_cursorIndexOfReportPeriodStart);
        final int _tmpNumberOfCrashes;
        _tmpNumberOfCrashes = _cursor.getInt(_cursorIndexOfNumberOfCrashes);
        _result = new UserStats(_tmpId,_tmpUsername,_tmpReportPeriodStart,_tmpNumberOfCrashes);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // An empty list, since every column maps directly to a long, int or String and needs no type
  // converter.
  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
