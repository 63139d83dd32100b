/*
 * Keeps a working copy, temp, of the Anywhere settings. Each edit changes temp first, then send
 * issues the matching XSI request on an io thread. The result comes back on the main thread. On
 * success, the module's copy becomes temp.clone(). On refusal, temp is reset from the module's
 * copy and UPDATE_UI asks the screen to redraw. A thrown error is only logged.
 */
package com.lanvino.voip.ui.main.settings.bw

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager.HttpResultData
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.voip.ui.main.settings.bw.BwAnywhereScreen.BwAnywhereAdapterItem
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The BroadWorks Anywhere settings being edited. Each change shows at once and goes to the XSI server;
 * the module keeps what the server took, and a refused change is undone (UPDATE_UI).
 */
class BwAnywherePresenter : AbstractKotlinPresenter() {
    enum class Events : IPresenterEventTypeEnum { UPDATE_UI }

    /**
     * This is read only by send, where a null module throws NullPointerException before any
     * request is made.
     */
    private val module get() = BriaGraph.broadWorksModule!!
    /**
     * Replaced by setNewTemp and, after a refusal, by a clone of the module's copy; each edit
     * mutates it in place.
     */
    private var temp = BroadWorksAnywhere()

    val isAnywhereEnabled get() = temp.alertAllLocations

    fun setNewTemp(anywhere: BroadWorksAnywhere) {
        temp = anywhere
    }

    fun data() = temp.phoneNumbers.map { BwAnywhereAdapterItem(it) }

    fun setAnywhereEnabled(enabled: Boolean) {
        temp.alertAllLocations = enabled
        // A new object carrying only the new flag is sent, not temp.
        val change = BroadWorksAnywhere().apply { alertAllLocations = enabled }
        send { user, server -> setBroadWorksAnywhere(change, user, server) }
    }

    fun createAnywhereLocationItem(phoneNumber: String) {
        temp.addLocation(phoneNumber)
        send { user, server -> createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation(phoneNumber), user, server) }
    }

    fun modifyAnywhereItem(item: BwAnywhereAdapterItem, phoneNumber: String) {
        temp.changeLocation(item.phoneNumber, phoneNumber)
        // The old number, item.phoneNumber, names the location to change, and the new number goes
        // in the location object.
        send { user, server -> setBroadWorksAnywhereLocation(BroadWorksAnywhereLocation(phoneNumber), user, server, item.phoneNumber) }
    }

    fun removeAnywhereLocationItem(item: BwAnywhereAdapterItem?) {
        // A null item does nothing and sends no request.
        if (item == null) return
        temp.removeLocation(item.phoneNumber)
        send { user, server -> deleteBroadWorksAnywhereLocation(user, server, item.phoneNumber) }
    }

    private fun send(request: BroadWorksConnectionManager.(user: String, server: String) -> HttpResultData) {
        // Read once, so the callback writes to the same module the request was built from.
        val module = module
        Single.fromCallable { BroadWorksConnectionManager.request(module.bwUserName, module.xsiServer) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.resultOK) {
                    module.broadWorksAnywhere = temp.clone()
                } else {
                    Log.w(TAG, "BroadWorks Anywhere change refused: ${result.code} ${result.body}")
                    // When the module has no copy, temp keeps the refused edit, but UPDATE_UI is
                    // still fired.
                    module.broadWorksAnywhere?.let { temp = it.clone() }
                    firePresenterEvent(Events.UPDATE_UI)
                }
            }, { Log.e(TAG, "BroadWorks Anywhere change failed", it) })
    }

    companion object {
        private const val TAG = "BwAnywherePresenter"
    }
}
