/*
 * Opens the call log database at schema version 1, creating the call_log and sync tables on first
 * use and turning on foreign keys each time a connection opens, so that deleting a call_log row
 * also removes the sync rows that point at it. It hands out one lazily built instance of each DAO
 * per database. It lets Room's invalidation tracker watch both tables, which is what drives
 * observeAll in the call log DAO.
 */
package com.lanvino.common.controller.calllog.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao_Impl;
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete;
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete_Impl;
import com.lanvino.common.controller.calllog.db.synctable.SyncDao;
import com.lanvino.common.controller.calllog.db.synctable.SyncDao_Impl;

/** Room database of call_log and sync, written by hand (version 1). Foreign keys are on, so sync rows go with their call. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CallLogDatabase_Impl extends CallLogDatabase {
  private volatile CallLogBaseDao _callLogBaseDao;

  private volatile HardDelete _hardDelete;

  private volatile SyncDao _syncDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate carries version 1 and the identity string "calllog-v1". Room stores that string
    // in the file and throws on open when the stored string differs from it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `call_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `provisioningUser` TEXT NOT NULL, `accountDomain` TEXT NOT NULL, `number` TEXT NOT NULL, `name` TEXT NOT NULL, `date` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `callType` TEXT NOT NULL, `unread` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `recordFileName` TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `item` INTEGER NOT NULL, `requestId` INTEGER NOT NULL, `action` TEXT NOT NULL, `tryCount` INTEGER NOT NULL, FOREIGN KEY(`item`) REFERENCES `call_log`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The index on sync.item serves the ON DELETE CASCADE lookup from call_log and the item
        // filters and join in the sync DAO.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_item` ON `sync` (`item`)");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // sync references call_log, so the child table is dropped first.
        db.execSQL("DROP TABLE IF EXISTS `sync`");
        db.execSQL("DROP TABLE IF EXISTS `call_log`");
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
      }
    }, "calllog-v1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two table names can be watched by invalidation observers such as the one in
    // observeAll.
    return new InvalidationTracker(this, "call_log", "sync");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread. Both deletes run in one transaction, sync first,
    // so a failure leaves both tables as they were.
    super.assertNotMainThread();
    super.beginTransaction();
    try {
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      _db.execSQL("DELETE FROM `sync`");
      _db.execSQL("DELETE FROM `call_log`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public CallLogBaseDao callLogDao() {
    // Double-checked locking on the volatile field means the first caller builds the DAO and every
    // later caller, on any thread, gets the same instance.
    if (_callLogBaseDao == null) {
      synchronized (this) {
        if (_callLogBaseDao == null) {
          _callLogBaseDao = new CallLogBaseDao_Impl(this);
        }
      }
    }
    return _callLogBaseDao;
  }

  @Override
  public HardDelete hardDeleteDao() {
    if (_hardDelete == null) {
      synchronized (this) {
        if (_hardDelete == null) {
          _hardDelete = new HardDelete_Impl(this);
        }
      }
    }
    return _hardDelete;
  }

  @Override
  public SyncDao syncDao() {
    if (_syncDao == null) {
      synchronized (this) {
        if (_syncDao == null) {
          _syncDao = new SyncDao_Impl(this);
        }
      }
    }
    return _syncDao;
  }
}
