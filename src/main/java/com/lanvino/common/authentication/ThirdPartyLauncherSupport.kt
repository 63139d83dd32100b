package com.lanvino.common.authentication

import android.content.Intent
import com.lanvino.common.controller.accounts.core.IAccounts

/** Lets a launcher app log the user in (enable the accounts) or out (disable them) by broadcast. */
class ThirdPartyLauncherSupport(private val accounts: IAccounts) {
    fun handleIntent(intent: Intent) {
        when (intent.action) {
            ACTION_LOGIN -> accounts.enableAllAccounts()
            ACTION_LOGOUT -> logOut()
        }
    }

    /** The LOGOUT broadcast's logout, also the charger's (LogoutWhenCharging). */
    fun logOut() = accounts.disableAllAccounts()

    private companion object {
        const val ACTION_LOGIN = "custom.intent.action.LOGIN"
        const val ACTION_LOGOUT = "custom.intent.action.LOGOUT"
    }
}
