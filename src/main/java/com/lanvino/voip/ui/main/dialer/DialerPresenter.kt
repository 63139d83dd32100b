package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.androidcontacts.getUnfilteredContacts
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.nativecontacts.NativeContacts
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Log
import com.lanvino.common.util.t9.T9ListItem
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import com.lanvino.common.controller.contacts.SourceQuery

/** The dialer's suggestions: what [filter] finds for the number typed, again when a directory answers. */
open class DialerPresenter : AbstractPresenter() {
    /** What the dialer's suggestion list should show for [query]. */
    data class T9FilterData(val query: String, val source: SourceQuery = SourceQuery.T9, val noFilter: Boolean = false,
                            val noNetwork: Boolean = false, val noData: Boolean = false, val showContent: Boolean = false,
                            val newRequest: Boolean = false, val showProgress: Boolean = false)

    /** The rows of the suggestion list, the latest last. */
    val suggestions: BehaviorProcessor<List<T9ListItem>> = BehaviorProcessor.createDefault(emptyList())

    /** False while the device has no network: the directories are not asked. */
    var hasNetwork = true

    private val disposables = CompositeDisposable()
    private val nativeContacts = NativeContacts()
    private var query = ""

    override fun onCreate() {
        BriaGraph.broadWorksModule?.let { disposables.add(it.directoryObservable.subscribe { showDirectoryResults() }) }
        // On the main thread: the module signals when it clears a list and refills it in the same turn.
        BriaGraph.ldapModule?.let { disposables.add(it.directoryObservable.observeOn(AndroidSchedulers.mainThread()).subscribe { showDirectoryResults() }) }
    }

    override fun onDestroy() = disposables.dispose()

    /** The number field changed: a new search, with the directories asked after the debounce. */
    fun onNumberChanged(number: String) {
        query = number
        update(T9FilterData(number, newRequest = hasNetwork, showProgress = hasNetwork, noNetwork = !hasNetwork))
    }

    private fun showDirectoryResults() = update(T9FilterData(query, showContent = true))

    // One at a time, so the lists come in the order they were asked for.
    private fun update(data: T9FilterData) {
        disposables.add(Single.fromCallable { find(data) }.subscribeOn(Schedulers.single())
            .subscribe({ suggestions.onNext(it) }, { Log.e(TAG, it.message) }))
    }

    private fun find(data: T9FilterData): List<T9ListItem> {
        val settings = BriaGraph.settings
        return filter(context, settings, nativeContacts, BriaGraph.permissionChecker, { getString(it) }, BriaGraph.branding,
            getUnfilteredContacts(context.contentResolver, ContactNameFormatter(), settings), context.contentResolver,
            emptyList(), BriaGraph.xmppBuddies.allBuddies.filterIsInstance<XmppBuddy>(), BriaGraph.broadWorksModule,
            BriaGraph.ldapModule, CommonNameFormatter(), LdapContactNameFormatter(), BriaGraph.networkStateReceiver,
            { null }, data)
    }

    private companion object {
        const val TAG = "DialerPresenter"
    }
}
