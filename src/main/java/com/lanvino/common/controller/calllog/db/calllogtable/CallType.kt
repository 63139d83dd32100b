package com.lanvino.common.controller.calllog.db.calllogtable

/** How a call went; DELETED: the call was deleted on the sync server. */
enum class CallType { INCOMING, OUTGOING, MISSED, CONFERENCE, CONFERENCE_HOSTED, DELETED }
