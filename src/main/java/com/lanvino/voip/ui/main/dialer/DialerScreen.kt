/*
 * Wires up the dialer. onCreate builds twelve keypad buttons that append to the number field,
 * sends each text change to presenter.onNumberChanged, and draws the presenter's suggestion lists
 * on the main thread. onStart sets the emergency button's visibility, keeps the account line
 * current, and pushes network availability into presenter.hasNetwork; the presenter reads that
 * value only on the next number change. A picked star code comes back through onNewMessage.
 * onDestroy disposes the suggestions subscription before destroying the presenter.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.lanvino.common.analytics.Constants
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.emergency.handleEmergencyButton
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R
import com.lanvino.voip.databinding.DialerScreenBinding
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow

/**
 * The dialer: a number field with a keypad, the suggestions for what is typed, the call button, star
 * codes and, where the brand turns it on, the emergency button. [EXTRA_NUMBER] in its arguments fills
 * the number field.
 */
open class DialerScreen<P : DialerPresenter> : AbstractScreen<P, DialerScreenBinding>() {
    /** Black or white, whichever reads on the navigation bar colour. */
    protected val contrastNavBarColor: Int
        get() = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorNavBar)))

    /**
     * Lives from onCreate to onDestroy, unlike the subscriptions created in onStart.
     */
    private var suggestionsDisposable: Disposable? = null

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out P> = DialerPresenter::class.java as Class<P>

    override fun getTitle(): String? = null

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): DialerScreenBinding = DialerScreenBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        "123456789*0#".forEach { key ->
            binding.dialerKeypad.addView(Button(activity).apply {
                text = key.toString()
                // Appending changes the text, so each key press also starts a new search through
                // the listener below.
                setOnClickListener { binding.dialerNumber.append(key.toString()) }
            })
        }
        binding.dialerNumber.doAfterTextChanged { presenter.onNumberChanged(it.toString()) }
        // The number field is cleared only when the call is placed (see call).
        binding.dialerCall.setOnClickListener { call(binding.dialerNumber.text.toString(), Constants.DialSourceConstants.DIAL_PAD) }
        binding.dialerStarCodes.setOnClickListener { showDialog(STAR_CODES_DIALOG) }
        binding.dialerEmergency.setOnClickListener {
            handleEmergencyButton(activity, { getString(it) }, BriaGraph.settings, BriaGraph.ownPresenceManager, BriaGraph.phoneCtrl)
        }
        // DialerPresenter computes its lists on Schedulers.single(), so they are moved to the main
        // thread before the views are touched.
        suggestionsDisposable = presenter.suggestions.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showSuggestions(it) }, DialerScreenOnCreateErrorHandler)
        // This comes after the text listener, so a preset EXTRA_NUMBER also triggers
        // onNumberChanged and its suggestions.
        savedInstanceState?.getString(EXTRA_NUMBER)?.let { binding.dialerNumber.setText(it) }
    }

    public override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Read again at every start, so a changed setting takes effect the next time the screen
        // starts.
        binding.dialerEmergency.isVisible = BriaGraph.settings.getBool(ESetting.EmergencyButtonEnabled)
        // the primary account's name and registration status, as the accounts change
        mStartStopDisposables.add(BriaGraph.accountsFlowable.flowable.map { Unit }.startWith(Unit)
            .map { BriaGraph.accounts.primaryAccount.let { Pair(accountName(it), it?.state?.name.orEmpty()) } }
            .doOnNext { (name, status) -> DialerScreenOnStartNameThreadLogger(name); DialerScreenOnStartStatusThreadLogger(status) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (name, status) -> updateAccountInfo(name, status) }, DialerScreenOnStartDisposableErrorHandler, DialerScreenOnStartNoOp))
        // the directories are asked only while there is a network
        val network = BriaGraph.networkStateReceiver
        startStopScope.launch {
            // onStart emits the current network state first, so hasNetwork is correct before any
            // network event arrives. An error ends the collection, and hasNetwork keeps its last
            // value.
            network.networkEventFlowable.asFlow().map { it.hasNetwork }.onStart { emit(network.activeNetworkEvent.hasNetwork) }
                .catch { DialerScreenOnStartIgnoreError(it) }
                .collect {
                    DialerScreenOnStartCoroutineLogger(it)
                    DialerScreenOnStartThreadLogger(it)
                    presenter.hasNetwork = it
                }
        }
    }

    override fun onDestroy(finishing: Boolean) {
        suggestionsDisposable?.dispose()
        // The presenter is destroyed before super.onDestroy runs.
        destroyPresenter()
        super.onDestroy(finishing)
    }

    /**
     * Uses AccountName, falls back to UserName when that is empty, and gives an empty string when
     * there is no primary account.
     */
    private fun accountName(account: Account?) =
        account?.getStr(EAccountSetting.AccountName)?.ifEmpty { account.getStr(EAccountSetting.UserName) }.orEmpty()

    private fun updateAccountInfo(name: String, status: String) {
        // An empty name shows the no-account text whatever the status is; otherwise the text reads
        // like "1001 · REGISTERED", where the status is the state's enum name.
        binding.dialerActionBar.dialerAccountInfo.text = if (name.isEmpty()) getString(R.string.tDialerNoAccount) else "$name · $status"
    }

    /** Places the call to [number] through the phone; a call that can't be placed leaves the number in the field. */
    private fun call(number: String, source: String) {
        // An empty number does nothing.
        if (number.isEmpty()) return
        // The field is cleared only when phoneCtrl.call returns true; on failure the number stays
        // for another try.
        if (BriaGraph.phoneCtrl.call(number, null, "", source)) binding.dialerNumber.setText("")
    }

    /**
     * Each emission rebuilds the whole list from scratch.
     */
    private fun showSuggestions(items: List<T9ListItem>) {
        binding.dialerSuggestions.removeAllViews()
        items.forEach { item ->
            val text = when (item) {
                is T9ListItem.Contact -> "${item.nameForDisplay}\n${item.numberLabel} ${item.number}"
                is T9ListItem.Message -> item.text
                T9ListItem.NoPermission -> getString(R.string.tDialerNoContactsPermission)
                T9ListItem.DirectorySection -> getString(R.string.tDialerDirectory)
                T9ListItem.Progress -> getString(R.string.tDialerSearching)
                // EmptyContact produces no row; return@forEach skips to the next item.
                T9ListItem.EmptyContact -> return@forEach
            }
            val row = inflateRow(text)
            when (item) {
                is T9ListItem.Contact -> row.setOnClickListener { binding.dialerNumber.setText(item.number.toString()) }
                T9ListItem.NoPermission -> row.setOnClickListener {
                    // The request uses READ_CONTACTS_REQUEST as its request code.
                    requestPermission(android.Manifest.permission.READ_CONTACTS, READ_CONTACTS_REQUEST, getString(R.string.tDialerNoContactsPermission))
                }
                else -> {}
            }
            binding.dialerSuggestions.addView(row)
        }
    }

    private fun inflateRow(text: CharSequence) =
        (LayoutInflater.from(activity).inflate(R.layout.dialog_list_item, binding.dialerSuggestions, false) as TextView).also { it.text = text }

    override fun createDialog(which: Int, data: Bundle?): Dialog? = when (which) {
        // data is passed to the star codes screen as its bundle.
        STAR_CODES_DIALOG -> ScreenHolderDialog.builder(activity).screen(EMainScreenList.STAR_CODES).bundle(data).build()
        else -> super.createDialog(which, data)
    }

    /** A star code picked: sent as tones into the call when it is one, else dialled. */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // A message without a code is ignored, and the dialog stays open.
        val code = message.getString("RESULT_SELECTED_STAR_CODE") ?: return
        dismissDialog(STAR_CODES_DIALOG)
        // sendDtmf is tried only for codes flagged as DTMF. An unflagged code, or a flagged one
        // whose sendDtmf returns false, is dialled as a number instead.
        if (!(message.getBoolean("RESULT_SELECTED_IS_DTMF") && BriaGraph.phoneCtrl.sendDtmf(code))) {
            call(code, Constants.DialSourceConstants.STAR_CODE_MENU)
        }
    }

    protected open fun finishAccountSelection(selectedAccount: Account) {
    }

    companion object {
        /** The number the dialer opens with. */
        const val EXTRA_NUMBER = "DialerScreen.NUMBER"
        private const val STAR_CODES_DIALOG = 1
        private const val READ_CONTACTS_REQUEST = 4126
    }
}
