/*
 * Maps CallLogEntity objects to call_log rows and back. bindEntity writes the twelve columns in
 * one fixed order shared by the insert and update statements, and readEntity reads them by name,
 * so the sync DAO's join can reuse it. The Rx methods wrap their work in fromCallable, so nothing
 * runs until subscription and it then runs on the subscriber's thread; observeAll is the exception
 * and subscribes on the io scheduler. Blocking reads go through queryFirst, and single-statement
 * writes go through execute, each in its own transaction.
 */
package com.lanvino.common.controller.calllog.db.calllogtable;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Room DAO for call_log, written by hand. Queries bind their values; the id is generated on insert when
 * the entity carries 0.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CallLogBaseDao_Impl implements CallLogBaseDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<CallLogEntity> __insertionAdapterOfCallLogEntity;

  private final EntityDeletionOrUpdateAdapter<CallLogEntity> __updateAdapterOfCallLogEntity;

  public CallLogBaseDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfCallLogEntity = new EntityInsertionAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id. A
        // non-zero id is stored as given, and OR ABORT fails the insert when that id already
        // exists.
        return "INSERT OR ABORT INTO `call_log` (`id`,`serverId`,`provisioningUser`,`accountDomain`,`number`,`name`,`date`,`durationSeconds`,`callType`,`unread`,`deleted`,`recordFileName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        bindEntity(stmt, value);
      }
    };
    this.__updateAdapterOfCallLogEntity = new EntityDeletionOrUpdateAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column is set from the entity, id included, and parameter 13 binds the same id in
        // the WHERE clause, so the key never changes. An entity whose id is not in the table
        // updates nothing, and handle returns 0.
        return "UPDATE OR ABORT `call_log` SET `id` = ?,`serverId` = ?,`provisioningUser` = ?,`accountDomain` = ?,`number` = ?,`name` = ?,`date` = ?,`durationSeconds` = ?,`callType` = ?,`unread` = ?,`deleted` = ?,`recordFileName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        bindEntity(stmt, value);
        stmt.bindLong(13, value.getId());
      }
    };
  }

  // Positions 1 to 12 follow the column lists of both statements. callType is stored by enum name
  // and the two flags as 1 or 0, and readEntity reverses both.
  private static void bindEntity(SupportSQLiteStatement stmt, CallLogEntity value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getServerId());
    stmt.bindString(3, value.getProvisioningUser());
    stmt.bindString(4, value.getAccountDomain());
    stmt.bindString(5, value.getNumber());
    stmt.bindString(6, value.getName());
    stmt.bindLong(7, value.getDate());
    stmt.bindLong(8, value.getDurationSeconds());
    stmt.bindString(9, value.getCallType().name());
    stmt.bindLong(10, value.getUnread() ? 1 : 0);
    stmt.bindLong(11, value.getDeleted() ? 1 : 0);
    stmt.bindString(12, value.getRecordFileName());
  }

  /** Reads the call_log columns of the cursor's current row. */
  public static CallLogEntity readEntity(Cursor _cursor) {
    // Columns are found by name, so column order does not matter. A missing column throws in
    // getColumnIndexOrThrow, and a callType string that is not a CallType name makes valueOf throw
    // IllegalArgumentException.
    return new CallLogEntity(
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "serverId")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "provisioningUser")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "accountDomain")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "number")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "date")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds")),
        CallType.valueOf(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "callType"))),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "unread")) != 0,
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "deleted")) != 0,
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "recordFileName")));
  }

  @Override
  public Single<Long> put(final CallLogEntity entity) {
    return Single.fromCallable(() -> {
      db.beginTransaction();
      try {
        // The insert and its id read share one transaction. For example, an entity with id 0 goes
        // in with a fresh id, and that id is what the Single emits.
        final long _result = __insertionAdapterOfCallLogEntity.insertAndReturnId(entity);
        db.setTransactionSuccessful();
        return _result;
      } finally {
        db.endTransaction();
      }
    });
  }

  @Override
  public Single<List<Long>> put(final List<CallLogEntity> entities) {
    return Single.fromCallable(() -> {
      db.beginTransaction();
      try {
        // All rows go in one transaction, so one failing insert rolls back the whole list. The
        // returned ids follow the list order.
        final List<Long> _result = __insertionAdapterOfCallLogEntity.insertAndReturnIdsList(entities);
        db.setTransactionSuccessful();
        return _result;
      } finally {
        db.endTransaction();
      }
    });
  }

  @Override
  public Single<Integer> update(final CallLogEntity entity) {
    return Single.fromCallable(() -> {
      db.beginTransaction();
      try {
        final int _total = __updateAdapterOfCallLogEntity.handle(entity);
        db.setTransactionSuccessful();
        return _total;
      } finally {
        db.endTransaction();
      }
    });
  }

  @Override
  public Maybe<CallLogEntity> get(final long id, final String owner) {
    // getBlocking returns null when nothing matches, and Maybe.fromCallable turns that null into
    // an empty completion.
    return Maybe.fromCallable(() -> getBlocking(id, owner, false));
  }

  @Override
  public Maybe<CallLogEntity> getByServerId(final long serverId, final String owner) {
    return Maybe.fromCallable(() -> {
      // Only owner and serverId narrow this query. When several rows share that serverId, the
      // cursor's first row is returned.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE serverId = ? AND provisioningUser = ?", 2);
      _statement.bindLong(1, serverId);
      _statement.bindString(2, owner);
      return queryFirst(_statement);
    });
  }

  @Override
  public CallLogEntity getBlocking(final long id, final String owner, final boolean ignoreDeleted) {
    // Deleted rows are found only with ignoreDeleted.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE id = ? AND provisioningUser = ? AND (deleted = 0 OR ?)", 3);
    _statement.bindLong(1, id);
    _statement.bindString(2, owner);
    // When ignoreDeleted is true it binds 1, which makes the OR term true on every row. When it is
    // false it binds 0, which leaves deleted = 0 as the filter.
    _statement.bindLong(3, ignoreDeleted ? 1 : 0);
    return queryFirst(_statement);
  }

  @Override
  public CallLogEntity getById(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE id = ?", 1);
    _statement.bindLong(1, id);
    return queryFirst(_statement);
  }

  @Override
  public List<CallLogEntity> getAllAsBlockingList(final String owner) {
    // Rows come back newest first by the date column. An owner with no rows yields an empty list,
    // not null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE provisioningUser = ? AND deleted = 0 ORDER BY date DESC", 1);
    _statement.bindString(1, owner);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<CallLogEntity> _result = new ArrayList<>();
      while (_cursor.moveToNext()) _result.add(readEntity(_cursor));
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flowable<List<CallLogEntity>> observeAll(final String owner) {
    // The observer is registered before the first read, so a write landing between the two still
    // triggers a fresh list. Each call_log invalidation reruns the full query on whichever thread
    // calls onInvalidated. LATEST keeps only the newest unconsumed list for a slow subscriber, and
    // cancelling removes the observer.
    return Flowable.<List<CallLogEntity>>create(emitter -> {
      final InvalidationTracker.Observer observer = new InvalidationTracker.Observer("call_log") {
        @Override
        public void onInvalidated(@NonNull Set<String> tables) {
          emitter.onNext(getAllAsBlockingList(owner));
        }
      };
      db.getInvalidationTracker().addObserver(observer);
      emitter.setCancellable(() -> db.getInvalidationTracker().removeObserver(observer));
      emitter.onNext(getAllAsBlockingList(owner));
    }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io());
  }

  @Override
  public int updateRecordFileNameBlocking(final long id, final String fileName) {
    // Arguments bind in placeholder order, fileName then id. The result is the count of changed
    // rows, which is 0 when the id does not exist.
    return execute("UPDATE call_log SET recordFileName = ? WHERE id = ?", fileName, id);
  }

  @Override
  public int markAllRead(final String owner) {
    // This clears unread on all of the owner's rows, deleted ones included.
    return execute("UPDATE call_log SET unread = 0 WHERE provisioningUser = ?", owner);
  }

  @Override
  public CallLogEntity getByRecordFileName(final String name) {
    // The query is not limited to an owner; LIMIT 1 keeps the first match when several rows share
    // the name.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM call_log WHERE recordFileName = ? LIMIT 1", 1);
    _statement.bindString(1, name);
    return queryFirst(_statement);
  }

  // SimpleSQLiteQuery.bind picks the bind call from each argument's type, so the varargs must
  // follow placeholder order. The update runs in its own transaction and returns the changed row
  // count.
  private int execute(final String sql, final Object... args) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = db.compileStatement(sql);
    SimpleSQLiteQuery.bind(_stmt, args);
    db.beginTransaction();
    try {
      final int _total = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _total;
    } finally {
      db.endTransaction();
    }
  }

  private CallLogEntity queryFirst(final RoomSQLiteQuery _statement) {
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // An empty cursor gives null, and with several matches only the first row is read. The
      // cursor is closed and the pooled query released even when reading throws.
      return _cursor.moveToFirst() ? readEntity(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
