package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** The accounts, emitted on subscription and again on each change of their states or of the list. */
class AccountsFlowable(private val accounts: IAccounts) {
    /** The accounts at one moment; each emission is a new one. */
    class Snapshot(val accounts: List<Account>)

    val flowable: Flowable<Snapshot> = Flowable.create({ emitter ->
        val emit = { emitter.onNext(Snapshot(accounts.accounts)) }
        val stateObserver = object : IAccountsStateObserver {
            override fun onStateChanged(account: Account, state: ERegistrationState) = emit()

            override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
        }
        val changeObserver = IAccountsChangeObserver { emit() }
        accounts.attachStateObserver(stateObserver)
        accounts.attachChangeObserver(changeObserver)
        emitter.setCancellable {
            accounts.detachStateObserver(stateObserver)
            accounts.detachChangeObserver(changeObserver)
        }
        emit()
    }, BackpressureStrategy.LATEST)
}
