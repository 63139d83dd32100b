package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * A row of the call_log table: a call of the provisioning user on the account of [accountDomain].
 * [recordFileName] is empty without a recording. [serverId] is 0 until the sync server stores the call; [deleted] rows wait to be deleted on the server.
 */
class CallLogEntity(
    val id: Long = 0,
    var serverId: Long = 0,
    val provisioningUser: String,
    val accountDomain: String,
    val number: String,
    val name: String,
    val date: Long,
    var durationSeconds: Int,
    var callType: CallType,
    var unread: Boolean,
    val deleted: Boolean = false,
    var recordFileName: String = "",
)
