package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** An account whose items are synced, by its address (user@domain). */
class SyncAccount(val type: EAccountType, val account: String) {
    constructor(data: Account) : this(data.type, "${data.getStr(EAccountSetting.UserName)}@${data.getStr(EAccountSetting.Domain)}")
}
