/*
 * Stores and reads the sync rows that queue server actions for call log rows, and joins them with
 * their call_log rows for one owner. The join selects the sync id as syncId because c.* also
 * brings call_log's own id column. For that reason readEntity takes the id column name, and
 * CallLogBaseDao_Impl.readEntity reads the call half of the same cursor row. Each write runs in
 * its own transaction, and the Single and Maybe reads run when subscribed, on the subscriber's
 * thread.
 */
package com.lanvino.common.controller.calllog.db.synctable;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao_Impl;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Single;

/** Room DAO for sync, written by hand. Queries bind their values; joined rows carry the sync id as syncId. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncDao_Impl implements SyncDao {
  // The owner placeholder is the first ?, so any condition appended to this string must bind after
  // it.
  private static final String JOINED = "SELECT s.id AS syncId, s.item, s.requestId, s.action, s.tryCount, c.* FROM sync s JOIN call_log c ON c.id = s.item WHERE c.provisioningUser = ?";

  private final RoomDatabase db;

  private final EntityInsertionAdapter<SyncEntity> __insertionAdapterOfSyncEntity;

  private final EntityDeletionOrUpdateAdapter<SyncEntity> __updateAdapterOfSyncEntity;

  private final EntityDeletionOrUpdateAdapter<SyncEntity> __deletionAdapterOfSyncEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByRequestId;

  public SyncDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfSyncEntity = new EntityInsertionAdapter<SyncEntity>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so SQLite picks one. With foreign keys on, the insert throws
        // unless item names an existing call_log row.
        return "INSERT OR ABORT INTO `sync` (`id`,`item`,`requestId`,`action`,`tryCount`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncEntity value) {
        bindEntity(stmt, value);
      }
    };
    this.__updateAdapterOfSyncEntity = new EntityDeletionOrUpdateAdapter<SyncEntity>(__db) {
      @Override
      public String createQuery() {
        // Parameter 6 repeats the entity id in the WHERE clause. Entities whose id is not in the
        // table are skipped without error.
        return "UPDATE OR ABORT `sync` SET `id` = ?,`item` = ?,`requestId` = ?,`action` = ?,`tryCount` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncEntity value) {
        bindEntity(stmt, value);
        stmt.bindLong(6, value.getId());
      }
    };
    this.__deletionAdapterOfSyncEntity = new EntityDeletionOrUpdateAdapter<SyncEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `sync` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByRequestId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM sync WHERE requestId = ?";
      }
    };
  }

  // Positions 1 to 5 follow the column lists of both the insert and the update, and action is
  // stored by enum name.
  private static void bindEntity(SupportSQLiteStatement stmt, SyncEntity value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getItem());
    stmt.bindLong(3, value.getRequestId());
    stmt.bindString(4, value.getAction().name());
    stmt.bindLong(5, value.getTryCount());
  }

  // idColumn is "id" for plain sync queries and "syncId" for the join, where "id" names the
  // call_log row.
  private static SyncEntity readEntity(Cursor _cursor, String idColumn) {
    return new SyncEntity(
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, idColumn)),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "item")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "requestId")),
        Action.valueOf(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "action"))),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "tryCount")));
  }

  @Override
  public void put(final SyncEntity entity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfSyncEntity.insert(entity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void put(final List<SyncEntity> entities) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a single row whose call is missing rolls back
      // all of them.
      __insertionAdapterOfSyncEntity.insert(entities);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final List<SyncEntity> entities) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __updateAdapterOfSyncEntity.handleMultiple(entities);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final SyncEntity entity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __deletionAdapterOfSyncEntity.handle(entity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deletePendingBy(final List<Long> items, final Action action) {
    db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Action binds first and the items after it. For example, items [7, 9] with DELETE_ITEM build
    // "IN (?,?)" and bind DELETE_ITEM, 7, 9. Only rows with that action are deleted; other actions
    // on the same items stay.
    _stringBuilder.append("DELETE FROM sync WHERE action = ? AND item IN (");
    StringUtil.appendPlaceholders(_stringBuilder, items.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = db.compileStatement(_stringBuilder.toString());
    _stmt.bindString(1, action.name());
    int _argIndex = 2;
    for (Long _item : items) {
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

  @Override
  public void deleteByRequestId(final long requestId) {
    db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction and released in the outer finally, so
    // it is returned for reuse even if the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRequestId.acquire();
    _stmt.bindLong(1, requestId);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByRequestId.release(_stmt);
    }
  }

  @Override
  public Single<List<SyncEntity>> getByRequestId(final long requestId) {
    return Single.fromCallable(() -> {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sync WHERE requestId = ?", 1);
      _statement.bindLong(1, requestId);
      final Cursor _cursor = DBUtil.query(db, _statement, false, null);
      try {
        // The list is sized to the cursor's row count, and an unknown requestId gives an empty
        // list.
        final List<SyncEntity> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(readEntity(_cursor, "id"));
        }
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<JoinedSyncItem>> getAllJoinedItemsBy(final String owner) {
    return Single.fromCallable(() -> {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(JOINED, 1);
      _statement.bindString(1, owner);
      return queryJoined(_statement);
    });
  }

  @Override
  public Maybe<JoinedSyncItem> getByActionAndLogIdBlocking(final long item, final Action action, final String owner) {
    return Maybe.fromCallable(() -> {
      // Owner binds at 1 for JOINED's placeholder, then item and action bind at 2 and 3 for the
      // appended ones. If several rows match, only the first is returned. If none match, the null
      // becomes an empty Maybe.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(JOINED + " AND s.item = ? AND s.action = ?", 3);
      _statement.bindString(1, owner);
      _statement.bindLong(2, item);
      _statement.bindString(3, action.name());
      final List<JoinedSyncItem> _result = queryJoined(_statement);
      return _result.isEmpty() ? null : _result.get(0);
    });
  }

  private List<JoinedSyncItem> queryJoined(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<JoinedSyncItem> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Each cursor row yields both objects: the sync part is read with syncId as its id, and
        // the call part is read by column name from c.*.
        _result.add(new JoinedSyncItem(readEntity(_cursor, "syncId"), CallLogBaseDao_Impl.readEntity(_cursor)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
