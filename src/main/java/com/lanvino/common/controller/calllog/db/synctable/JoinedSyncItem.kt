package com.lanvino.common.controller.calllog.db.synctable

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/** A sync row with the call log row it is for. */
class JoinedSyncItem(val item: SyncEntity, val callLog: CallLogEntity)
