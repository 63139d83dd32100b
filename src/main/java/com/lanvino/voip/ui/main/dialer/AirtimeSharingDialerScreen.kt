/*
 * Shows the primary account's balance in the dialer action bar. onCreate sets the balance text
 * color. onStart, unless the screen is inside a dialog, subscribes to the balance flowable on an
 * IO thread and handles each update on the main thread. It shows the formatted amount only when an
 * update's accountId matches the primary account. A missing primary account, a stream error or a
 * finished account selection hides the view and clears its text.
 */
package com.lanvino.voip.ui.main.dialer

import android.os.Bundle
import android.view.View
import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AirtimeSharingDialerScreen : DialerScreen<AirtimeSharingDialerPresenter>() {

    /**
     * Fetched again from BriaGraph on every access, so it can be null. The safe-call chain below
     * then skips subscribing entirely.
     */
    private val accountBalanceModule: AccountBalanceModule?
        get() = BriaGraph.getAccountBalanceModule()

    override fun getPresenterClass(): Class<AirtimeSharingDialerPresenter> = AirtimeSharingDialerPresenter::class.java

    override fun shouldStayUnderKeyboard(): Boolean = true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.dialerActionBar.dialerAccountBalance.setTextColor(contrastNavBarColor)
    }

    public override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Inside a dialog no subscription is made, so this screen never shows a balance there.
        if (!isInsideDialog) {
            // observeOn moves emissions to the main thread before the binding views are touched.
            // The resulting disposable is added to mStartStopDisposables, which holds it from here
            // on.
            accountBalanceModule
                ?.getAccountBalanceFlowable()
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeBy(
                    onNext = {
                        val primaryAccount = BriaGraph.getAccounts().primaryAccount
                        if (primaryAccount == null) {
                            hideAccountBalanceStatus()
                            // Leaves only this onNext call. The subscription stays active, and the
                            // primary account is read again at the next emission.
                            return@subscribeBy
                        }
                        if (primaryAccount.id == it.accountId) {
                            // Updates for any other account change nothing. For example, a balance
                            // for account B while A is primary leaves the view as it was.
                            Log.i("DialerScreen", "Successfully loading account balance: ")
                            binding.dialerActionBar.dialerAccountBalance.setVisibility(View.VISIBLE)
                            binding.dialerActionBar.dialerAccountBalance.setText(accountBalanceModule?.getFormattedPoints(it.amount, it.currency))
                        }
                    },
                    onError = {
                        hideAccountBalanceStatus()
                    },
                    onComplete = {
                        Log.w("DialerScreen", "account balance flowable processor complete")
                    }
                )
                ?.addTo(mStartStopDisposables)
        }
    }

    /**
     * Clearing the text as well as hiding the view means no stale amount is left in it.
     */
    private fun hideAccountBalanceStatus() {
        binding.dialerActionBar.dialerAccountBalance.setVisibility(View.GONE)
        binding.dialerActionBar.dialerAccountBalance.setText("")
    }

    override fun finishAccountSelection(selectedAccount: Account) {
        super.finishAccountSelection(selectedAccount)

        // The old balance stays hidden until the flowable emits one whose accountId matches the
        // primary account.
        hideAccountBalanceStatus()
    }
}
