package com.lanvino.voip.ui.call

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.Observable

/** The voicemail of the enabled SIP accounts; a call to an account's voicemail number. */
class VoiceMailPresenter : AbstractKotlinPresenter() {
    enum class VoiceMailPresenterEvents : IPresenterEventTypeEnum { VM_STATUS_UPDATED }

    val accountList: List<Account> get() = BriaGraph.accounts.getAccounts(AccountsFilter.ENABLED_SIP)

    /** Emits now and on each change of the accounts (their voicemail counts among them). */
    fun getBadgeObservableWithInitialValue(): Observable<*> = BriaGraph.accountsFlowable.flowable.toObservable()

    fun areMessagesHidden() = accountList.isEmpty()

    /** Null when the call is placed, otherwise the error to show. */
    fun callVoiceMail(account: Account): String? =
        if (BriaGraph.phoneCtrl.call(account.getStr(EAccountSetting.VMNumber).orEmpty(), account, getString(R.string.tVoiceMail), "voicemail")) null
        else getString(R.string.tPhoneTabCallFailed)
}
