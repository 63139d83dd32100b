/*
 * Reads and writes rows of the global_stats table through Room for GlobalStatsDao. The constructor
 * builds two statement adapters, one for INSERT OR REPLACE and one for UPDATE OR REPLACE keyed by
 * id, and both bind the five GlobalStats fields in column order. Insert and update each wrap one
 * adapter call in a transaction. get maps the first row found for an id back into a GlobalStats,
 * or returns null.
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
public final class GlobalStatsDao_Impl implements GlobalStatsDao {
  // The database that every statement and transaction here runs against; both adapters are bound
  // to this same instance.
  private final RoomDatabase db;

  private final EntityInsertionAdapter<GlobalStats> __insertionAdapterOfGlobalStats;

  private final EntityDeletionOrUpdateAdapter<GlobalStats> __updateAdapterOfGlobalStats;

  public GlobalStatsDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfGlobalStats = new EntityInsertionAdapter<GlobalStats>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes on a unique constraint is removed and this one is
        // written in its place, so a clash replaces the row rather than throwing.
        return "INSERT OR REPLACE INTO `global_stats` (`id`,`installation_date`,`client_launch_time`,`successful_provision_attempts`,`failed_provision_attempts`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GlobalStats value) {
        // Indices 1 to 5 follow the column list in the query above; reordering either one without
        // the other writes values into the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getInstallationDate());
        stmt.bindLong(3, value.getClientLaunchTime());
        stmt.bindLong(4, value.getSuccessfulProvisionAttempts());
        stmt.bindLong(5, value.getFailedProvisionAttempts());
      }
    };
    this.__updateAdapterOfGlobalStats = new EntityDeletionOrUpdateAdapter<GlobalStats>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `global_stats` SET `id` = ?,`installation_date` = ?,`client_launch_time` = ?,`successful_provision_attempts` = ?,`failed_provision_attempts` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GlobalStats value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getInstallationDate());
        stmt.bindLong(3, value.getClientLaunchTime());
        stmt.bindLong(4, value.getSuccessfulProvisionAttempts());
        stmt.bindLong(5, value.getFailedProvisionAttempts());
        // The sixth placeholder is the WHERE id, filled from the same getId() as SET id, so an
        // update never moves a row to a new id, and it changes nothing when no row has that id.
        stmt.bindLong(6, value.getId());
      }
    };
  }

  @Override
  public void insert(final GlobalStats globalStats) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfGlobalStats.insert(globalStats);
      // Marking success before endTransaction in the finally block commits the write; if the
      // adapter throws, this line is skipped and endTransaction rolls the insert back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final GlobalStats globalStats) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // handle returns the number of rows changed, which this void method drops, so a caller
      // cannot tell a missed id from a hit.
      __updateAdapterOfGlobalStats.handle(globalStats);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public GlobalStats get(final long id) {
    final String _sql = "\nSELECT *\nFROM global_stats\nWHERE id = ?\n";
    // The query object comes from a shared pool, sized for one argument, and must be handed back
    // by release() in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    // false asks for the live cursor rather than a copied one, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Each index lookup throws if the result lacks the column, so a schema mismatch surfaces
      // here rather than as a wrong value.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInstallationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "installation_date");
      final int _cursorIndexOfClientLaunchTime = CursorUtil.getColumnIndexOrThrow(_cursor, "client_launch_time");
      final int _cursorIndexOfSuccessfulProvisionAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "successful_provision_attempts");
      final int _cursorIndexOfFailedProvisionAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_provision_attempts");
      final GlobalStats _result;
      // Only the first row is read; an empty result yields null rather than an exception.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpInstallationDate;
        _tmpInstallationDate = _cursor.getLong(_cursorIndexOfInstallationDate);
        final long _tmpClientLaunchTime;
        _tmpClientLaunchTime = _cursor.getLong(_cursorIndexOfClientLaunchTime);
        final int _tmpSuccessfulProvisionAttempts;
        _tmpSuccessfulProvisionAttempts = _cursor.getInt(_cursorIndexOfSuccessfulProvisionAttempts);
        final int _tmpFailedProvisionAttempts;
        _tmpFailedProvisionAttempts = _cursor.getInt(_cursorIndexOfFailedProvisionAttempts);
        _result = new GlobalStats(_tmpId,_tmpInstallationDate,_tmpClientLaunchTime,_tmpSuccessfulProvisionAttempts,_tmpFailedProvisionAttempts);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
