/*
 * Deletes call_log rows by local id or by server id. Single values go through reused prepared
 * statements, and lists go through a freshly built IN list, each in its own transaction. With
 * foreign keys on, the sync rows of each removed call are deleted too.
 */
package com.lanvino.common.controller.calllog.db.calllogtable;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

/** Room DAO deleting call_log rows, written by hand; their sync rows go with them (ON DELETE CASCADE). */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HardDelete_Impl implements HardDelete {
  private final RoomDatabase db;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByServerId;

  public HardDelete_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM call_log WHERE id = ?";
      }
    };
    this.__preparedStmtOfDeleteByServerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM call_log WHERE serverId = ?";
      }
    };
  }

  @Override
  public void delete(final long id) {
    execute(__preparedStmtOfDelete, id);
  }

  @Override
  public void deleteByServerId(final long serverId) {
    execute(__preparedStmtOfDeleteByServerId, serverId);
  }

  // The shared statement is acquired and bound outside the transaction and released in the outer
  // finally, so it goes back for reuse even when the delete throws.
  private void execute(final SharedSQLiteStatement statement, final long value) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    _stmt.bindLong(1, value);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      statement.release(_stmt);
    }
  }

  @Override
  public void deleteByServerIds(final List<Long> serverIds) {
    deleteIn("serverId", serverIds);
  }

  @Override
  public void delete(final List<Long> ids) {
    deleteIn("id", ids);
  }

  // There is one placeholder per value, so three ids give "IN (?,?,?)", bound from position 1 in
  // list order. The column text is spliced into the SQL, and the two callers here pass only id or
  // serverId.
  private void deleteIn(final String column, final List<Long> values) {
    db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM call_log WHERE ").append(column).append(" IN (");
    StringUtil.appendPlaceholders(_stringBuilder, values.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : values) {
      _stmt.bindLong(_argIndex++, _item);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
