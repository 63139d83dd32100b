package com.lanvino.common.controller.calllog.db.calllogtable

/** Removes call_log rows by id. */
interface DeleteDao {
    fun delete(ids: List<Long>)
}
