package com.lanvino.common.controller.calllog.db.synctable

/**
 * A row of the sync table: an [action] sent for the call log row [item] and not yet answered.
 * [requestId] is the request that carried it, [tryCount] how often it was sent or failed.
 */
class SyncEntity(
    val id: Long = 0,
    val item: Long,
    var requestId: Long = 0,
    val action: Action,
    var tryCount: Int = 0,
)
