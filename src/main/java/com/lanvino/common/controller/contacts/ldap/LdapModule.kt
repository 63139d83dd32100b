/*
 * Caches LDAP directory search results and drives a connect, search, disconnect cycle over the
 * SDK's LDAP client. Construction subscribes to SIP stack manager emissions, which create the
 * client and register the callback handler, and also to settings changes and network events. A
 * search records its query and connects first if the client is disconnected; once onStateChanged
 * reports Connected, either the wildcard T9 query or the recorded query is sent. Data callbacks
 * are handed to handleLdapData on the coroutine scope, while errors and list clears end in
 * directoryListUpdated, which drops the busy flag, emits a signal and disconnects. The three
 * per-source lists and the database-backed allItems are filtered locally by filteredCachedData.
 */
package com.lanvino.common.controller.contacts.ldap

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.LastSearchQuery
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.counterpath.sdk.SipLdapApi
import com.counterpath.sdk.handler.SipLdapHandler.SipLdapHandlerAdapter
import com.counterpath.sdk.pb.Ldap.*
import com.counterpath.sdk.pb.Ldap.LdapErrorType.*
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.lanvino.common.controller.contacts.SourceQuery

/**
 * Implements ISettingsOwnerObserver so that onOwnerChanged can wipe every cache and every
 * remembered query.
 */
class LdapModule(val settings: Settings, private val scope: CoroutineScope, val ldapDatabaseApi: LdapDatabaseApi, val networkStateReceiver: NetworkStateReceiver) : ISettingsOwnerObserver {

    /**
     * Null until the stack manager observable emits, so calls made through mApi?. before then do
     * nothing.
     */
    private var mApi: SipLdapApi? = null
    /**
     * Client handle from CreateClient, passed to every SDK call; it stays 0 until initLdapApi
     * runs.
     */
    private var mLdapHandle = 0
    /**
     * Last error type reported by onError. Null means no error since construction or the last
     * owner change, and getErrorDataString maps null to an empty string resource.
     */
    private var mCurrentErrorType: LdapErrorType? = null
    /**
     * Mirrors the SDK state reported by onStateChanged. connect acts only while Disconnected, and
     * disconnect acts only while Connected.
     */
    private var mCurrentState: LdapState = LdapState.Disconnected
    /**
     * Most recent source and value searched. It is replayed after connecting in on-demand mode,
     * and it selects the list returned by getActiveListFromLastSearch.
     */
    var lastSearchedQuery: LastSearchQuery? = null

    /**
     * Busy flag that starts at false and replays its current value to new subscribers. It is
     * serialized because onNext is called from SDK callbacks, the io scheduler and the main
     * looper.
     */
    val isSearchProcess: FlowableProcessor<Boolean> = BehaviorProcessor.createDefault(false).toSerialized()

    /**
     * Carries only GenericSignal with no payload, so subscribers must reread the lists or allItems
     * after each emission.
     */
    private val directoryListObservable: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()

    val directoryObservable: Observable<GenericSignal>
        get() = directoryListObservable.hide()

    /**
     * Appended to search needles by addLdapFilterIfEnabled and sent alone on T9 to fetch every
     * entry in automatic mode.
     */
    val WILD_CARD = "*"
    /**
     * Counts consecutive connection errors and is reset by any data callback. With a maximum of 3,
     * errors one to three each schedule a reconnect, and the fourth resets the count to 0 and
     * publishes an update.
     */
    var reConnectionCounter = 0
    var maxReconnectionCounter = 3
    /**
     * Number of attribute filters added to the pattern being built; it is zeroed at the start of
     * each build in startQueryToServer.
     */
    private var mTotalFilters = 0

    /**
     * Results per source. This class only clears these lists, and getActiveListFromLastSearch
     * picks one by lastSearchedQuery's source.
     */
    val directoryItems = arrayListOf<LdapDirectoryDataItem>()
    val t9Items = arrayListOf<LdapDirectoryDataItem>()
    val t9CallItems = arrayListOf<LdapDirectoryDataItem>()
    /**
     * Last value per SourceQuery, seeded with an empty string for all three sources by
     * initQueryMap.
     */
    private var queryMap = ConcurrentHashMap<SourceQuery, String>()

    private var mStackManagerDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null

    /**
     * Inverts the on-demand setting. When true, the whole directory is fetched with the wildcard
     * and searches are filtered locally.
     */
    val isAutomaticallyStartSearch: Boolean
        get() = !settings.getBool(ESetting.LdapSearchOnDemand)

    /**
     * Read from the database on every access, so each use in a loop repeats the query.
     */
    val allItems: List<LdapDirectoryDataItem>
        get() = ldapDatabaseApi.getAllItems()

    //All LDAP search filters
    private val listOfLdapFilters = listOf(ESetting.LdapFilterDisplayName, ESetting.LdapFilterFirstName, ESetting.LdapFilterLastName, ESetting.LdapFilterSoftphone,
            ESetting.LdapFilterJobTitle, ESetting.LdapFilterDepartment, ESetting.LdapFilterCity, ESetting.LdapFilterWorkPhone,
            ESetting.LdapFilterOfficePhone, ESetting.LdapFilterHomePhone, ESetting.LdapFilterMobilePhone, ESetting.LdapFilterEmail, ESetting.LdapFilterJabber)

    /**
     * Holds the same thirteen toggle keys as listOfLdapFilters, as an EnumSet for registering the
     * settings observer.
     */
    private val observedSettings = EnumSet.of(ESetting.LdapFilterDisplayName, ESetting.LdapFilterFirstName, ESetting.LdapFilterLastName,
            ESetting.LdapFilterSoftphone, ESetting.LdapFilterJobTitle, ESetting.LdapFilterDepartment, ESetting.LdapFilterCity,
            ESetting.LdapFilterWorkPhone, ESetting.LdapFilterOfficePhone, ESetting.LdapFilterHomePhone,
            ESetting.LdapFilterMobilePhone, ESetting.LdapFilterEmail, ESetting.LdapFilterJabber)

    private var mHandlerSipLdapHandler: SipLdapHandlerAdapter = object : SipLdapHandlerAdapter() {
        // Any data arriving proves the connection works, so the retry count restarts from zero.
        override fun onLdapData(api: SipLdapApi?, evt: onLdapDataEvent) {
            reConnectionCounter = 0
            scope.launch {
                handleLdapData(evt, this@LdapModule)
            }
        }

        // Sends the first query when a connection comes up. This is the second half of
        // startQueryToServer's connect-then-search path.
        override fun onStateChanged(api: SipLdapApi?, evt: onStateChangedEvent) {
            Log.i("LdapModule", "onStateChanged state = ${evt.ldapState}")
            mCurrentState = evt.ldapState
            if (mCurrentState == LdapState.Connected) {
                //Start the query when connected
                if (isAutomaticallyStartSearch) {//Request everything with the wildcard on T9.
                    // The wildcard goes to SourceQuery.T9 rather than lastSearchedQuery, so in
                    // automatic mode a query recorded before connecting is not the one sent.
                    startQueryToServer(SourceQuery.T9, WILD_CARD)
                } else if (lastSearchedQuery != null) {//Redo the last search.
                    startQueryToServer(lastSearchedQuery!!.source, lastSearchedQuery!!.value)
                }
            }

            //When connecting, notify the start of the query.
            if (isAutomaticallyStartSearch && mCurrentState == LdapState.Connecting) {
                isSearchProcess.onNext(true)
            }
        }

        // Connection errors disconnect and retry on a delay until the limit is reached. Search
        // errors end the busy state, and an empty result clears only the list of the last searched
        // source.
        override fun onError(api: SipLdapApi?, evt: onErrorEvent) {
            mCurrentErrorType = evt.errorType
            Log.i("LdapModule", "onErrorMessage= " + evt.errorText)
            Log.i("LdapModule", "onErrorType= $mCurrentErrorType")
            if (mCurrentErrorType == LdapConnectionError) {
                disconnect()
                reConnectionCounter++
                Log.i("LdapModule", "reConnectionCounter= $reConnectionCounter")
                // The busy flag is set again before each retry so the loading state survives the
                // disconnect.
                if (reConnectionCounter <= maxReconnectionCounter) {
                    isSearchProcess.onNext(true)//search is running because try to connect
                    connect("reconnect", 2500)
                } else {
                    reConnectionCounter = 0
                    // After the final retry the counter is cleared, so a later network event
                    // starts a fresh round of retries.
                    directoryListUpdated()
                }
            } else if (mCurrentErrorType == LdapSearchError) {
                directoryListUpdated()
            } else if (mCurrentErrorType == LdapNoResults && lastSearchedQuery != null) {
                if (lastSearchedQuery!!.source.name == SourceQuery.T9.name) {
                    clearT9Items()
                }
                if (lastSearchedQuery!!.source.name == SourceQuery.T9_CALL.name) {
                    clearT9CallItems()
                }
                if (lastSearchedQuery!!.source.name == SourceQuery.DIRECTORY.name) {
                    clearDirectoryItems()
                }
            }
        }
    }

    /**
     * Exposes the thirteen filter toggle keys in the fixed order used by noFilters and the
     * settings observer.
     */
    val ldapFilterList: List<ESetting>
        get() = listOfLdapFilters

    /**
     * Both the feature flag and the user setting must be on.
     */
    val isLdapFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled)

    /**
     * Runs for any observed filter toggle change. When LDAP is enabled and every toggle is off, it
     * forgets all queries and wipes the database and lists, because no search pattern could be
     * built.
     */
    private val settingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (isLdapFullEnabled) {
                //Verify active filters count
                val allEnabledFilters: MutableList<ESetting> = ArrayList()
                for (s in ldapFilterList) {
                    if (settings.getBool(s)) {
                        allEnabledFilters.add(s)
                    }
                }
                if (allEnabledFilters.size == 0) {
                    //Clear caches
                    lastSearchedQuery = null //set null the cache lastQuery
                    initQueryMap()
                    clearAllCollections()//Clear DB
                }
            }
        }
    }

    init {
        // Seeds queryMap before any subscription can call setLastSearchedQuery or
        // lastSearchedQuery(source).
        initQueryMap()

        val observable = SipStackManagerInstanceObservable.getObservable()
        // Every emission creates a new client and adds the handler, so mLdapHandle always refers
        // to the newest stack.
        mStackManagerDisposable = observable.subscribe(
                { sm ->
                    initLdapApi(sm)
                }, { Log.fail("LdapModule", it) })

        // settingsObserver is held in a field, so the weakly attached observer lives as long as
        // this module does.
        settings.attachWeakObserver(settingsObserver, observedSettings)
        settings.attachWeakOwnerObserver(this)

        networkDisposable?.dispose()
        // Network events are handled on the io scheduler, and connect then hops to the main
        // looper.
        networkDisposable = networkStateReceiver.networkEventPublisher
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Log.e("LdapModule", "Network event error: " + it.message) },
                        onComplete = { Log.d("LdapModule", "Network events completed") },
                        onNext = { event ->
                            if (event.hasNetwork) {
                                if (isAutomaticallyStartSearch) { //If wan't to start the search automatically
                                    // With an empty string, filteredCachedData returns allItems
                                    // without recording a query. Only an empty database triggers a
                                    // connection, which happens 1.5 s later.
                                    if (filteredCachedData(SourceQuery.T9, "").isEmpty()) {
                                        connect("networking", 1500)
                                    } else {//Just send the event to update to avoid unnecessary connections.
                                        directoryListUpdated()
                                    }
                                } else {//We set true to show the loading only if the search is going to be called.
                                    // The spinner is shown only if a recorded query will be
                                    // replayed after the connection comes up.
                                    if (lastSearchedQuery != null && mCurrentState == LdapState.Disconnected) setDataLoading(true)
                                    connect("networking", 2500)
                                }
                            } else if (isAutomaticallyStartSearch) {
                                directoryListUpdated()
                            } else {
                                // In on-demand mode, losing the network drops the connection and
                                // wipes cached results. Automatic mode keeps them and only
                                // signals.
                                disconnect()
                                clearAllCollections()
                            }
                        }
                )
    }

    /**
     * Requires the stack manager to have a SIP phone. The !! calls throw if SipLdapApi.get returns
     * null.
     */
    private fun initLdapApi(sipStackManager: SipStackManager) {
        mApi = SipLdapApi.get(sipStackManager.sipPhone)
        mLdapHandle = mApi!!.CreateClient()
        mApi!!.addHandler(mHandlerSipLdapHandler)
    }

    /**
     * A client that is still Connecting is left alone, so a connection in progress is not
     * cancelled.
     */
    fun disconnect() {
        if (mCurrentState == LdapState.Connected) {
            mApi?.Disconnect(mLdapHandle)
        }
    }

    /**
     * The state is checked when the posted runnable runs, not when it is posted. Settings are
     * pushed before every Connect, so edits take effect on the next connection.
     */
    fun connect(sourcePath: String = "", delay: Long = 0) {
        Handler(Looper.getMainLooper()).postDelayed({
            Log.i("LdapModule", "execute connect from=$sourcePath, with delay=$delay, currentState connect=" + mCurrentState.name)
            if (mCurrentState == LdapState.Disconnected) {
                applyDataSettings()
                mApi?.Connect(mLdapHandle)
            }
        }, delay)
    }


    /**
     * Disconnects before removing the handler, so the SDK can still report the state change to
     * this module.
     */
    fun destroy() {
        disconnect()
        mApi?.removeHandler(mHandlerSipLdapHandler)
        mStackManagerDisposable?.dispose()
        networkDisposable?.dispose()
    }

    /**
     * Wipes the database and all three lists, then signals, which also ends the busy state and
     * disconnects.
     */
    fun clearAllCollections() {
        ldapDatabaseApi.deleteAllItems()
        directoryItems.clear()
        t9Items.clear()
        t9CallItems.clear()
        directoryListUpdated()
    }

    fun clearT9Items() {
        t9Items.clear()
        directoryListUpdated()
    }

    fun clearDirectoryItems() {
        directoryItems.clear()
        directoryListUpdated()
    }

    fun clearT9CallItems() {
        t9CallItems.clear()
        directoryListUpdated()
    }

    /**
     * NoError shares the no-results text. Because the when lists every LdapErrorType value, it is
     * exhaustive without an else branch.
     */
    fun getErrorDataString() = when (mCurrentErrorType) {
        null -> R.string.tEmptyString
        LdapConnectionError -> R.string.tLdapConnectionError
        LdapSearchError -> R.string.tLdapSearchError
        LdapNoResults, NoError -> R.string.tNoResults
    }


    /**
     * The local settings object shadows the field, which is why module settings are read through
     * this.settings. An unknown certificate strategy string falls back to Hard.
     */
    private fun applyDataSettings() {
        val settings = LdapClientSettings()
        val certStrategy: LdapCertStrategy
        val certificateStrategySetting = this.settings.getStr(ESetting.LdapCertStrategy)
        certStrategy = when (certificateStrategySetting) {
            "demand" -> LdapCertStrategy.Demand
            "hard" -> LdapCertStrategy.Hard
            "allow" -> LdapCertStrategy.Allow
            "never" -> LdapCertStrategy.Never
            else -> LdapCertStrategy.Hard
        }

        val username = this.settings.getStr(ESetting.LdapUserName)
        val password = this.settings.getStr(ESetting.LdapPassword)
        settings.userName = username
        settings.password = password
        settings.serverUrl = ldapServerForSdk
        settings.encryption = ldapEncryption
        settings.certStrategy = certStrategy
        settings.connectionTimeout = 15
        mApi?.ApplySettings(mLdapHandle, settings)
        val map = LdapDataMap()
        // Each attribute name must be non-null or !! throws. The trim removes spaces and control
        // characters at both ends.
        map.displayName = this.settings.getStr(ESetting.DisplayName)!!.trim { it <= ' ' }
        map.firstName = this.settings.getStr(ESetting.FirstName)!!.trim { it <= ' ' }
        map.lastName = this.settings.getStr(ESetting.LastName)!!.trim { it <= ' ' }
        map.mobilePhone = this.settings.getStr(ESetting.MobilePhone)!!.trim { it <= ' ' }
        map.officePhone = this.settings.getStr(ESetting.OfficePhone)!!.trim { it <= ' ' }
        map.email = this.settings.getStr(ESetting.Email)!!.trim { it <= ' ' }
        map.workPhone = this.settings.getStr(ESetting.WorkPhone)!!.trim { it <= ' ' }
        map.homePhone = this.settings.getStr(ESetting.HomePhone)!!.trim { it <= ' ' }
        map.softphone = this.settings.getStr(ESetting.Softphone)!!.trim { it <= ' ' }
        map.department = this.settings.getStr(ESetting.Department)!!.trim { it <= ' ' }
        map.jabber = this.settings.getStr(ESetting.Jabber)!!.trim { it <= ' ' }
        map.jobTitle = this.settings.getStr(ESetting.JobTitle)!!.trim { it <= ' ' }
        map.city = this.settings.getStr(ESetting.City)!!.trim { it <= ' '}
        mApi?.SetDataMap(mLdapHandle, map)
    }

    /**
     * An item matches on the softphone field first, then on the sanitized mobile, home, business
     * and office numbers. A softphone containing '@' is compared with the full number, and other
     * values with the domain-stripped number.
     */
    fun getContact(number: String, displayName: String?): LdapDirectoryDataItem? {
        val matchingItems: MutableList<LdapDirectoryDataItem> = ArrayList()
        val numberWithoutDomain = SipAddressUtils.removeDomain(number)
        var itemContactNumber: String?
        for (item in allItems) {
            itemContactNumber = item.softphone
            if (if (itemContactNumber.contains('@')) itemContactNumber != number else itemContactNumber != numberWithoutDomain) {
                itemContactNumber = Validator.getSanitizedPhoneNumber(item.mobile)
                if (itemContactNumber != numberWithoutDomain) {
                    itemContactNumber = Validator.getSanitizedPhoneNumber(item.homePhoneNumber)
                    if (itemContactNumber != numberWithoutDomain) {
                        itemContactNumber = Validator.getSanitizedPhoneNumber(item.businessPhoneNumber)
                        if (itemContactNumber != numberWithoutDomain) {
                            itemContactNumber = Validator.getSanitizedPhoneNumber(item.officePhoneNumber)
                            if (itemContactNumber != numberWithoutDomain) {
                                continue
                            }
                        }
                    }
                }
            }
            matchingItems.add(item)
        }
        var customName: String
        // Returns the first match whose first and last name, or uniqueIdentifier when both are
        // blank, equals displayName ignoring case. An empty or null displayName accepts the first
        // match.
        for (contact in matchingItems) {
            customName = (contact.firstName + " " + contact.lastName).trim { it <= ' ' }
            if (TextUtils.isEmpty(customName)) {
                customName = contact.uniqueIdentifier()
            }
            if (TextUtils.isEmpty(displayName) || displayName.equals(customName, ignoreCase = true)) {
                return contact
            }
        }
        return null
    }

    /**
     * Linear scan over the database items, comparing uniqueIdentifier without regard to case.
     */
    fun getContact(nickname: String): LdapDirectoryDataItem? {
        Log.d("LdapModule", "getContact $nickname")
        for (item in allItems) {
            if (item.uniqueIdentifier().equals(nickname, ignoreCase = true)) {
                return item
            }
        }
        return null
    }

    /**
     * Ends every search. Disconnecting here means the next startQueryToServer must reconnect
     * before it can query.
     */
    private fun directoryListUpdated() {
        isSearchProcess.onNext(false)
        directoryListObservable.onNext(GenericSignal)
        disconnect()
    }

    fun setDataLoading(value: Boolean) {
        isSearchProcess.onNext(value)
    }

    /**
     * An empty searchString clears only that source's list and returns without recording the query
     * or touching the connection.
     */
    fun startQueryToServer(source: SourceQuery, searchString: String) {
        if (searchString.isEmpty()) {
            if (source.name == SourceQuery.T9.name) {
                clearT9Items()
            }
            if (source.name == SourceQuery.T9_CALL.name) {
                clearT9CallItems()
            }
            if (source.name == SourceQuery.DIRECTORY.name) {
                clearDirectoryItems()
            }
            return
        }
        setLastSearchedQuery(source, searchString)
        isSearchProcess.onNext(true)

        // While disconnected nothing is searched here. The recorded query, or the wildcard in
        // automatic mode, is sent from onStateChanged after Connect succeeds.
        if (mCurrentState == LdapState.Disconnected) {
            connect("startQuery")
            Log.i("LdapModule", "Api is disconnected, trigger a reconnect")

        } else {
            Log.d("LdapModule", "setDirectorySearchString $searchString")
            val searchRootDN = settings.getStr(ESetting.LdapRootDN)
            val searchBaseDN = settings.getStr(ESetting.LdapSearchBaseDN)!!
            // A base DN wrapped in one pair of parentheses is unwrapped; for example,
            // "(objectClass=person)" becomes "objectClass=person".
            var rootFilter = removeParenthesesIfExists(searchBaseDN)
            if (TextUtils.isEmpty(rootFilter)) {
                Log.d("LdapModule", "searchBaseDN is not set, defaulting to objectClass=*")
                rootFilter = "objectClass=*"
            }
            val searchScopeSetSetting = settings.getInt(ESetting.LdapSearchScope)
            Log.d("LdapModule", "scope setting is $searchScopeSetSetting")
            val searchScope: LdapSearchScope
            // The scope setting must be 0 to 3. Any other value throws out of this call after the
            // busy flag has already been set.
            searchScope = when (searchScopeSetSetting) {
                0 -> LdapSearchScope.Base
                1 -> LdapSearchScope.OneLevel
                2 -> LdapSearchScope.SubTree
                3 -> LdapSearchScope.Children
                else -> throw IllegalArgumentException("LdapSearchScope invalid = $searchScopeSetSetting")
            }
            // Only the first space splits the string. For "John Smith" the reverse is "Smith*
            // John", and for "A B C" it is "B C* A".
            var reverseSearchString = ""
            val isMultipleWords = searchString.contains(" ")
            if (isMultipleWords) {
                val firstWord = searchString.substring(0, searchString.indexOf(" "))
                val secondWord = searchString.substring(searchString.indexOf(" ") + 1)
                reverseSearchString = "$secondWord* $firstWord"
            }
            //builds a searchable filter, | performs OR lookups, and & performs AND lookups.
            var searchPattern = ""
            mTotalFilters = 0
            // The display name filter is added for both word orders, so either order of a full
            // name finds the entry.
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, searchString)
            if (isMultipleWords) {
                searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, reverseSearchString)
            }
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterFirstName, ESetting.FirstName, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterLastName, ESetting.LastName, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterSoftphone, ESetting.Softphone, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterJobTitle, ESetting.JobTitle, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterDepartment, ESetting.Department, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterCity, ESetting.City, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterWorkPhone, ESetting.WorkPhone, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterOfficePhone, ESetting.OfficePhone, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterHomePhone, ESetting.HomePhone, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterMobilePhone, ESetting.MobilePhone, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterEmail, ESetting.Email, searchString)
            searchPattern += addLdapFilterIfEnabled(ESetting.LdapFilterJabber, ESetting.Jabber, searchString)

            //Combine with the root filter
            if (!TextUtils.isEmpty(rootFilter)) {
                // With attributes set to cn and sn and a search for "jo", rootFilter
                // "objectClass=person" gives "(&(objectClass=person)(|(cn=jo*)(sn=jo*)))". A root
                // filter containing "&" is extended in place instead of being wrapped again.
                searchPattern = if (rootFilter.contains("&")) {
                    "($rootFilter(|$searchPattern))"
                } else {
                    "(&($rootFilter)(|$searchPattern))"
                }
            } else {
                if (mTotalFilters > 1) {
                    searchPattern = "($searchPattern)"
                }
            }

            //In this part we send the new query.
            Log.i("LdapModule", "searchPattern: $searchPattern")
            // mApi?. makes this a no-op if the stack manager has not emitted yet. The busy flag
            // then stays true until some other path clears it.
            mApi?.Search(mLdapHandle, searchPattern, searchRootDN, searchScope, 15, 0, false)
        }
    }

    private val ldapServerForSdk: String
        get() {
            var ldapServerName = settings.getStr(ESetting.LdapServer)!!
            if (ldapServerName.startsWith("ldap://")) {
                ldapServerName = ldapServerName.substring(7)
            } else if (ldapServerName.startsWith("ldaps://")) {
                ldapServerName = ldapServerName.substring(8)
            }
            return if (ldapEncryption == LdapEncryption.Ldaps) {
                "ldaps://$ldapServerName"
            } else "ldap://$ldapServerName"
        }

    /**
     * An explicit "none" or an unrecognised value falls back to the LdapUseSSL flag. "starttls"
     * and "ldaps" are never overridden.
     */
    private val ldapEncryption: LdapEncryption
        private get() {
            var ldapEncryption: LdapEncryption
            ldapEncryption = when (settings.getStr(ESetting.LdapEncryption)) {
                "none" -> LdapEncryption.None
                "ldaps" -> LdapEncryption.Ldaps
                "starttls" -> LdapEncryption.Starttls
                else -> LdapEncryption.None
            }
            if (ldapEncryption == LdapEncryption.None) {
                ldapEncryption = if (settings.getBool(ESetting.LdapUseSSL)) {
                    LdapEncryption.Ldaps
                } else {
                    LdapEncryption.None
                }
            }
            return ldapEncryption
        }

    /**
     * Adds a filter only when its toggle is on and its attribute name is non-empty. For attribute
     * cn, the needle "jo" gives "(cn=jo*)", and "*" gives "(cn=*)" with no second wildcard.
     */
    private fun addLdapFilterIfEnabled(ldapFilter: ESetting, ldapFilterValue: ESetting, needle: String): String {
        val wildStart = if (needle.contains(WILD_CARD)) {
            ")"
        } else {
            "*)"
        }
        if (settings.getBool(ldapFilter)) {
            if (!TextUtils.isEmpty(settings.getStr(ldapFilterValue))) {
                mTotalFilters++
                //Escape filter special characters, keeping the wildcard
                val escapedNeedle = needle.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("\u0000", "\\00")
                return "(" + settings.getStr(ldapFilterValue) + "=" + escapedNeedle + wildStart
            }
        }
        return ""
    }

    private fun removeParenthesesIfExists(input: String): String {
        // Strips only the first and last characters, and only when the string starts with '(' and
        // ends with ')' with at least one character between them.
        return if (input.matches("""\(.+\)""".toRegex())) input.substring(1, input.length - 1) else input
    }

    /**
     * Returns an empty string for a source that has no stored value.
     */
    fun lastSearchedQuery(source: SourceQuery): String {
        return queryMap[source] ?: ""
    }

    /**
     * Updates both the single most-recent query used for replay and the per-source value read by
     * lastSearchedQuery(source).
     */
    fun setLastSearchedQuery(source: SourceQuery, value: String) {
        lastSearchedQuery = LastSearchQuery(source, value)
        //Also store the last query for each SourceQuery.
        queryMap[source] = value
    }

    /**
     * True when all thirteen filter toggles are off, which is the condition under which no
     * attribute filter can be built.
     */
    fun noFilters(): Boolean {
        val allEnabledFilters: MutableList<ESetting> = ArrayList()
        for (s in ldapFilterList) {
            if (settings.getBool(s)) {
                allEnabledFilters.add(s)
            }
        }
        return allEnabledFilters.size == 0
    }

    //Gets the latest searched records from the last queried tab according to lastSearchedQuery.
    fun getActiveListFromLastSearch(): List<LdapDirectoryDataItem> {
        // A null lastSearchedQuery or an unrecognised source falls back to the database items.
        lastSearchedQuery?.run {
            return when(source.name) {
                SourceQuery.DIRECTORY.name -> directoryItems
                SourceQuery.T9.name -> t9Items
                SourceQuery.T9_CALL.name -> t9CallItems
                else -> allItems
            }
        }
        return allItems
    }

    /**
     * An empty or wildcard-prefixed search returns the whole list unfiltered and records nothing.
     * Other searches are matched as case-insensitive substrings against each field whose filter
     * toggle is on.
     */
    fun filteredCachedData(source: SourceQuery, searchString: String, setLastSearchString: Boolean = true): List<LdapDirectoryDataItem> {
        if (searchString.isEmpty() || searchString.startsWith(WILD_CARD)) {
            return if (isAutomaticallyStartSearch) {
                allItems
            } else {
                getActiveListFromLastSearch()
            }
        } else {
            // In on-demand mode, recording first makes getActiveListFromLastSearch return this
            // source's own list.
            if (setLastSearchString) {
                setLastSearchedQuery(source, searchString)
            }
            val filtered = arrayListOf<LdapDirectoryDataItem>()
            val currentList = if (isAutomaticallyStartSearch) {
                // Both casts need the returned lists to be ArrayList instances at runtime; any
                // other List type throws ClassCastException.
                allItems as ArrayList<LdapDirectoryDataItem>
            } else {
                getActiveListFromLastSearch() as ArrayList<LdapDirectoryDataItem>
            }
            for (item in currentList) {
                if (settings.getBool(ESetting.LdapFilterDisplayName) && item.uniqueIdentifier().contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterFirstName) && item.firstName.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterLastName) && item.lastName.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterSoftphone) && item.softphone.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterJobTitle) && item.jobTitle.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterDepartment) && item.department.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterCity) && item.city.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterWorkPhone) && item.businessPhoneNumber.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterOfficePhone) && item.officePhoneNumber.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterHomePhone) && item.homePhoneNumber.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterMobilePhone) && item.mobile.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterEmail) && item.emailAddress.contains(searchString, true)
                        || settings.getBool(ESetting.LdapFilterJabber) && item.jabber.contains(searchString, true)) {
                    filtered.add(item)
                }
            }
            return filtered
        }
    }

    /**
     * A new settings owner must not see the previous owner's results, error or queries.
     */
    override fun onOwnerChanged() {
        clearAllCollections()
        mCurrentErrorType = null
        lastSearchedQuery = null
        initQueryMap()
    }

    /**
     * Resets to exactly three entries, each an empty string.
     */
    fun initQueryMap() {
        queryMap.clear()
        queryMap[SourceQuery.T9] = ""
        queryMap[SourceQuery.T9_CALL] = ""
        queryMap[SourceQuery.DIRECTORY] = ""
    }
}
