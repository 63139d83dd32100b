package com.lanvino.common.controller.calllog.db.synctable

/** What a sync row asks of the server for its call log item. */
enum class Action { SYNC_ITEM, DELETE_ITEM, MARK_AS_SEEN }
