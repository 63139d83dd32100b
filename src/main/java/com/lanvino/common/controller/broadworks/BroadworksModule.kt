package com.lanvino.common.controller.broadworks

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import com.lanvino.common.controller.contacts.SourceQuery

/** The BroadWorks directory and services; there only while FeatureBroadWorks is on. */
class BroadworksModule(private val settings: Settings) {
    val isBroadworksFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureBroadWorks) && settings.getBool(ESetting.BroadWorksEnabled)

    val bwUserName: String get() = settings.getStr(ESetting.BroadWorksUserName)
    val bwPassword: String get() = settings.getStr(ESetting.BroadWorksPassword)
    /** The XSI server, from the settings. */
    val xsiServer: String get() = settings.getStr(ESetting.BroadWorksXsiUrl)

    /** The BroadWorks Anywhere service as the server last gave or took it; read when the module is created. */
    @Volatile var broadWorksAnywhere: BroadWorksAnywhere? = null

    /** Directory entries found for each source, and the query each source last searched. */
    val directoryItems = ConcurrentHashMap<SourceQuery, List<BroadworksContact>>()
    private val queryMap = ConcurrentHashMap<SourceQuery, String>()

    @JvmName("isBroadworksFullEnabledNow") fun isBroadworksFullEnabled() = isBroadworksFullEnabled

    /** The BroadWorks directory is searched on demand. */
    fun isAutomaticallyStartSearch() = false

    fun setLastSearchedQuery(source: SourceQuery, value: String) { queryMap[source] = value }

    private val directoryChanged = PublishSubject.create<SourceQuery>().toSerialized()

    /** Tells, with its source, that a query to the server has brought new directory items. */
    val directoryObservable: Observable<SourceQuery> get() = directoryChanged.hide()

    /**
     * Reads the enterprise and personal directories from the XSI server on an io thread, keeps their
     * entries for [source] and tells [directoryObservable]; an empty query only clears them.
     */
    fun startQueryToServer(source: SourceQuery, searchString: String) {
        setLastSearchedQuery(source, searchString)
        if (searchString.isEmpty()) {
            directoryItems.remove(source)
            return
        }
        Schedulers.io().scheduleDirect {
            val enterprise = BroadWorksConnectionManager.loadEnterprise(bwUserName, bwPassword, xsiServer, 1, DIRECTORY_PAGE)
            val personal = BroadWorksConnectionManager.loadPersonal(bwUserName, bwPassword, xsiServer)
            directoryItems[source] = enterprise?.all("enterpriseDirectory").orEmpty().flatMap { it.all("directoryDetails") }.map {
                BroadworksContact(it.get("firstName"), it.get("lastName"), it.get("number"), it.get("mobile"))
            } + personal?.all("entry").orEmpty().map { BroadworksContact(it.get("name"), "", it.get("number")) }
            directoryChanged.onNext(source)
        }
    }

    /** The entries cached for [source] whose name or numbers contain [searchString]. */
    fun filterData(source: SourceQuery, searchString: String, setLastSearchString: Boolean = true): List<BroadworksContact> {
        if (setLastSearchString) setLastSearchedQuery(source, searchString)
        return directoryItems[source].orEmpty().filter {
            listOf(it.firstName, it.lastName, it.number, it.mobile).any { s -> s.contains(searchString, true) }
        }
    }

    private companion object {
        /** The enterprise directory entries a query reads. */
        const val DIRECTORY_PAGE = 100
    }

    init {
        if (isBroadworksFullEnabled) Schedulers.io().scheduleDirect {
            broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(bwUserName, bwPassword, xsiServer)
        }
    }
}
