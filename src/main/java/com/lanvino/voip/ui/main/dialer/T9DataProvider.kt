/*
 * Builds the dialer's T9 suggestion list from a typed query. filter normalises the query, builds
 * one SmartDialNameMatcher and hands it to finders for the Android contacts database, stored
 * softphones and XMPP buddy vCards; each finder turns a candidate into a highlighted
 * T9ListItem.Contact through a shared match-and-create helper, or drops it. Those local matches
 * are sorted, then followed by status rows and by Broadworks and LDAP directory sections whose
 * contents depend on the T9FilterData flags. Manual directory searches go through the two
 * file-level disposables, so a server query starts only after a delay and a newer request cancels
 * it.
 */
package com.lanvino.voip.ui.main.dialer

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.Data
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.getPhones
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.nativecontacts.NativeContacts
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.forEach
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.t9.SmartDialNameMatcher
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import com.lanvino.common.controller.contacts.SourceQuery

private const val TAG = "T9DataProvider"

/**
 * Shared by every call to filter, one for the Broadworks branch and one for the LDAP branch. Each new
 * request disposes its branch's pending timer, so only a query left unchanged for 1500 ms reaches the server.
 */
var disposableRequest: Disposable? = null
var disposableLdapRequest: Disposable? = null

/**
 * Looks up the SIP buddy by the Android contact's ID and returns its presence status, or null when
 * there is no such buddy or it has no presence.
 */
internal fun getPresenceForContact(sipBuddies: SipBuddies, contact: AndroidContact): EPresenceStatus? =
    sipBuddies.getSipBuddyByContactId(contact.contactId)?.presence?.status

@Suppress("LongParameterList")
fun filter(context: Context,
           settings: Settings,
           nativeContacts: NativeContacts,
           permissionChecker: PermissionChecker,
           getString: (Int) -> String,
           branding: Branding,
           sortedAndroidContacts: SortedAndroidContacts,
           contentResolver: ContentResolver,
           briaSoftphones: List<ContactsDB.Softphone>,
           xmppBuddies: Collection<XmppBuddy>,
           bwModule: BroadworksModule?,
           ldapModule: LdapModule?,
           commonNameFormatter: CommonNameFormatter,
           ldapContactNameFormatter: LdapContactNameFormatter,
           networkStateReceiver: NetworkStateReceiver,
           getPresenceForContact: (AndroidContact) -> EPresenceStatus?,
           t9FilterData: DialerPresenter.T9FilterData): List<T9ListItem> { return try {

    // Whitespace is dropped only from all-digit queries, then accents are stripped, so the matcher
    // and every directory lookup below see the same phrase.
    val phrase = Utils.Text.stripAccents(sanitizeQuery(t9FilterData.query))

    // An empty phrase returns before the status rows are added, so the list is fully empty rather
    // than showing a no-matches message.
    if (phrase.isEmpty()) return emptyList()

    // One matcher serves every finder below; its query is also what the directory modules receive,
    // so it must be built from the final phrase.
    val matcher = SmartDialNameMatcher(phrase)

    // Both local-database finders are skipped when native contacts are disabled, which also keeps
    // the contacts provider from being queried.
    val matchingAndroidContacts = when {
        !nativeContacts.enabled -> emptyList()
        else                    -> findMatchingNumbersAndSipAddressesInAndroidDatabase(
            context,
            permissionChecker,
            contentResolver,
            sortedAndroidContacts,
            getPresenceForContact,
            matcher,
            branding,
            getString)
    }

    val matchingSoftphonesInBriaDatabase = when {
        !nativeContacts.enabled -> emptyList()
        else                    -> findMatchingSoftphonesInBriaDatabase(
            briaSoftphones,
            getString,
            sortedAndroidContacts,
            matcher,
            branding,
            getPresenceForContact)
    }

    // XMPP buddies are searched whether or not native contacts are enabled; this finder returns a
    // lazy sequence that runs during the sort below.
    val matchingContactInXmpp = findMatchingNumbersAndSoftphonesAmongXmppBuddies(
        xmppBuddies,
        getString,
        matcher,
        branding)

    // Sorting by nameForSorting replaces the provider's display-name order and merges the three
    // sources into one alphabetical run; the sort is stable, so items with equal keys keep their
    // source order.
    val result = (matchingAndroidContacts + matchingSoftphonesInBriaDatabase + matchingContactInXmpp).sortedBy {
    it.nameForSorting }.toMutableList<T9ListItem>()

    // Exactly one trailing row follows the local matches: the no-matches message when nothing
    // matched, otherwise an EmptyContact entry.
    result.add(when {
                           result.isEmpty() -> T9ListItem.Message(getString(R.string.tNoMatchesFound))
                           else             -> T9ListItem.EmptyContact
                       })

    // add no permission click item to the top of the list
    if (nativeContacts.enabled && !permissionChecker.readContacts && settings.getBool(ESetting
                    .FeatureShowPermissionCustomButton)) result.add(0, T9ListItem.NoPermission)

    // Directory sections are appended only after the local section and are never re-sorted, so
    // their items keep the order the module returned them in.
    if (settings.getBool(ESetting.FeatureDirectorySuggestions)) {
        bwModule?.let {
            // Automatic mode runs the cached-data filter whenever content is shown or a new
            // request arrives, recording the search string; manual mode instead schedules a server
            // query and only reads cached data when showContent is set.
            if (it.isBroadworksFullEnabled()) {
                result.add(T9ListItem.DirectorySection)
                if (it.isAutomaticallyStartSearch()) {
                    if (t9FilterData.noFilter) result.add(T9ListItem.EmptyContact)
                    if (t9FilterData.noNetwork) {
                        // Without network the phrase is stored as the module's last searched query
                        // for this source before the placeholder row is added.
                        it.setLastSearchedQuery(t9FilterData.source, phrase)
                        result.add(T9ListItem.EmptyContact)
                    }
                    if (t9FilterData.noData) result.add(T9ListItem.Message(
                        getString(R.string.tNoResults)))
                    // Passing true makes filterData record this query as the last search string,
                    // which the manual branch below never does.
                    if (t9FilterData.showContent || t9FilterData.newRequest) {
                        val list = findMatchingBroadworks(t9FilterData.source, settings, branding, matcher, it,
                                commonNameFormatter, context, true)
                        if (list.isEmpty()) {
                            result.add(T9ListItem.Message(getString(R.string.tNoResults)))
                        } else result.addAll(list)
                    }
                } else {
                    // The manual branch adds a Progress row when requested, which the automatic
                    // branch does not.
                    if (t9FilterData.noFilter) result.add(T9ListItem.EmptyContact)
                    if (t9FilterData.noNetwork) {
                        it.setLastSearchedQuery(t9FilterData.source, phrase)
                        result.add(T9ListItem.EmptyContact)
                    }
                    if (t9FilterData.showProgress) result.add(T9ListItem.Progress)
                    if (t9FilterData.noData) result.add(T9ListItem.Message(
                        getString(R.string.tNoResults)))
                    // Any pending timer from an earlier keystroke is disposed first, so after
                    // typing 'a', 'an' and 'ann' within 1500 ms only the 'ann' query reaches
                    // startQueryToServer.
                    if (t9FilterData.newRequest) {
                        if (disposableRequest != null) {
                            if (!disposableRequest!!.isDisposed) disposableRequest?.dispose()
                        }
                        // The delay runs on the io scheduler and the query starts on the main
                        // thread; inside the completion action 'it' is the Broadworks module from
                        // the enclosing let, since that action takes no argument.
                        disposableRequest = Completable.timer(1500, TimeUnit.MILLISECONDS, Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ it.startQueryToServer(t9FilterData.source, matcher.query) },
                                        { e ->
                                            Log.e(TAG, e.message)
                                        })
                    }
                    // Reads whatever the module already holds for this source, without recording
                    // the search string, and shows the no-results message when that is empty.
                    if (t9FilterData.showContent) {
                        val list = findMatchingBroadworks(t9FilterData.source, settings, branding, matcher, it,
                                commonNameFormatter, context)
                        if (list.isEmpty()) {
                            result.add(T9ListItem.Message(getString(R.string.tNoResults)))
                        } else result.addAll(list)
                    }
                }
            }
        }
        // Runs after the Broadworks block and independently of it, so with both modules fully
        // enabled the list gets two DirectorySection rows.
        ldapModule?.let {
            if (it.isLdapFullEnabled) {
                result.add(T9ListItem.DirectorySection)
                if (it.isAutomaticallyStartSearch) {
                    if (t9FilterData.noFilter) result.add(T9ListItem.EmptyContact)
                    if (t9FilterData.noNetwork) {
                        it.setLastSearchedQuery(t9FilterData.source, phrase)
                        result.add(T9ListItem.EmptyContact)
                    }
                    // LDAP uses getErrorDataString instead of the fixed no-results text, so the
                    // message can be blank when there is no network.
                    if (t9FilterData.noData) result.add(T9ListItem.Message(getErrorDataString(it,
                            networkStateReceiver, getString, phrase)))
                    if (t9FilterData.showContent || t9FilterData.newRequest) {
                        val list = findMatchingLdap(matcher, it, ldapContactNameFormatter, context,
                                t9FilterData.source, branding, settings, true)
                        if (list.isEmpty()) {
                            result.add(T9ListItem.Message(getErrorDataString(it, networkStateReceiver, getString,
                                    phrase)))
                        } else result.addAll(list)
                    }
                } else {
                    if (t9FilterData.noFilter) result.add(T9ListItem.EmptyContact)
                    if (t9FilterData.noNetwork) {
                        it.setLastSearchedQuery(t9FilterData.source, phrase)
                        result.add(T9ListItem.EmptyContact)
                    }
                    if (t9FilterData.showProgress) result.add(T9ListItem.Progress)
                    if (t9FilterData.noData) result.add(T9ListItem.Message(getErrorDataString(it,
                            networkStateReceiver, getString, phrase)))
                    // Uses its own disposable, so a pending Broadworks timer and a pending LDAP
                    // timer never cancel each other.
                    if (t9FilterData.newRequest) {
                        if (disposableLdapRequest != null) {
                            if (!disposableLdapRequest!!.isDisposed) disposableLdapRequest?.dispose()
                        }
                        disposableLdapRequest = Completable.timer(1500, TimeUnit.MILLISECONDS, Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ it.startQueryToServer(t9FilterData.source, matcher.query) },
                                        { e ->
                                            Log.e(TAG, e.message)
                                        })
                    }
                    if (t9FilterData.showContent) {
                        val list = findMatchingLdap(matcher, it, ldapContactNameFormatter, context,
                                t9FilterData.source, branding, settings)
                        if (list.isEmpty()) {
                            result.add(T9ListItem.Message(getErrorDataString(it, networkStateReceiver, getString, phrase)))
                        } else result.addAll(list)
                    }
                }
            }
        }
    }
    // Every successful non-empty query ends with an EmptyContact row, after any directory content.
    result.add(T9ListItem.EmptyContact)
    result
} catch (ex: Exception) {
    // Any exception anywhere in building the list, including ones thrown lazily from the XMPP
    // sequence during sorting, yields an empty list instead of a partial one.
    Log.w(TAG, "Exception:$ex")
    emptyList()
} }

/**
 * Chooses the LDAP status text: blank without network, the module's error string in automatic
 * mode, and in manual mode blank for an empty search text and the error string otherwise;
 * ldapModule must be non-null once a network is present.
 */
fun getErrorDataString(ldapModule: LdapModule?,
                       networkStateReceiver: NetworkStateReceiver,
                       getString: (Int) -> String,
                       searchText: String): String {
    if (!networkStateReceiver.activeNetworkEvent.hasNetwork) return ""
    if (ldapModule!!.isAutomaticallyStartSearch) {
        return getString(ldapModule.getErrorDataString())

    } else if (searchText.isEmpty()) return ""
    return getString(ldapModule.getErrorDataString())
}

/**
 * Only an all-digit result replaces the query: '555 12 34' becomes '5551234', while 'Ann Lee'
 * keeps its space; isNotEmpty guards the case where the query was all whitespace, which then falls
 * back to the original text.
 */
private fun sanitizeQuery(query: String) = query.replace("""\s""".toRegex(), "").let {
    if (it.isNotEmpty() && TextUtils.isDigitsOnly(it)) {
        it
    } else {
        query
    }
}

/**
 * Scans every phone and SIP-address row in the contacts provider and matches each row against its
 * owning contact from sortedAndroidContacts; rows whose contact ID is not in that map are skipped.
 */
private fun findMatchingNumbersAndSipAddressesInAndroidDatabase(context: Context,
                                                                permissionChecker: PermissionChecker,
                                                                contentResolver: ContentResolver,
                                                                sortedAndroidContacts: SortedAndroidContacts,
                                                                getPresenceForContact: (AndroidContact) -> EPresenceStatus?,
                                                                smartDialNameMatcher: SmartDialNameMatcher,
                                                                branding: Branding,
                                                                getString: (Int) -> String
): List<T9ListItem.Contact> = try {
    when {
        // Without the read-contacts permission no query is made; filter adds the NoPermission row
        // separately.
        !permissionChecker.readContacts -> emptyList()
        else                                 -> {
            val result = mutableListOf<T9ListItem.Contact>()
            // The Cursor extension functions below read these columns by index, so their order
            // here must match: 0 contact ID, 1 MIME type, 2 number or SIP address, 3 phone type, 4
            // custom label.
            val projection = arrayOf(Phone.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Phone.TYPE, Phone.LABEL)
            // The selection only compares MIMETYPE with the two constant item types; no user text
            // is placed into the SQL string.
            val cursor = contentResolver.query(Data.CONTENT_URI,
                                               projection,
                                               """
   ${Data.MIMETYPE} = '${Phone.CONTENT_ITEM_TYPE}'
OR ${Data.MIMETYPE} = '${SipAddress.CONTENT_ITEM_TYPE}' 
""",
                                               null,
                                               "LOWER(${ContactsContract.Contacts.DISPLAY_NAME}) ASC")

            // use closes the cursor after the scan, and a null cursor leaves the result empty.
            cursor?.use {
                it.forEach {
                    sortedAndroidContacts.contactsMap[
                            it.getContactId()]?.let { con ->

                        when {
                            // SIP-address rows are labelled as softphones, while other rows, which
                            // the selection limits to phone rows, get a label from their phone
                            // type.
                            it.getMimeType() == SipAddress
                                .CONTENT_ITEM_TYPE -> matchNameOrSoftphoneAndCreateItem(
                                    con.nameForDisplay,
                                    it.getNumberOrSipAddress(),
                                    smartDialNameMatcher,
                                    branding,
                                    con.nameForSorting,
                                    Avatar.of(con.avatarUri),
                                    getString,
                                    getPresenceForContact(con)
                            )?.let { result.add(it) }
                            else -> matchNameOrNumberAndCreateItem(
                                    con.nameForDisplay,
                                    it.getNumberOrSipAddress(),
                                    smartDialNameMatcher,
                                    branding,
                                    con.nameForSorting,
                                    Avatar.of(con.avatarUri),
                                    when (it.getNumberType()) {
                                        // Custom-typed numbers show the user's own label; other
                                        // types use the platform's localized type label, with an
                                        // empty fallback label.
                                        Phone.TYPE_CUSTOM -> it.getCustomLabel()
                                        else              -> Phone.getTypeLabel(
                                            context.resources,
                                            it.getNumberType(),
                                            "").toString()
                                    },

                                    getPresenceForContact(con)

                            )?.let { result.add(it) }
                        }
                    }
                }
            }

            // Returned in provider order; filter re-sorts it together with the other local
            // sources.
            result
        }
    }
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    emptyList()
}

/**
 * Column 0 of the projection; a null value becomes an empty string.
 */
private fun Cursor.getContactId() = getString(0) ?: ""

private fun Cursor.getMimeType() = getString(1) ?: ""

private fun Cursor.getNumberOrSipAddress() = getString(2) ?: ""

/**
 * Column 3 is read as an int because Phone.TYPE stores a numeric type code compared against
 * Phone.TYPE_CUSTOM above.
 */
private fun Cursor.getNumberType() = getInt(3)

private fun Cursor.getCustomLabel() = getString(4) ?: ""

/**
 * Joins each stored softphone with the Android contact of the same contact ID; softphones with an
 * empty address or no matching contact produce no item.
 */
private fun findMatchingSoftphonesInBriaDatabase(briaSoftphones: List<ContactsDB.Softphone>,
                                                 getString: (Int) -> String,
                                                 sortedAndroidContacts: SortedAndroidContacts,
                                                 smartDialNameMatcher: SmartDialNameMatcher,
                                                 branding: Branding,
                                                 getPresenceForContact: (AndroidContact) -> EPresenceStatus?)
        : List<T9ListItem.Contact> = try {
    (briaSoftphones
            .filter { it.softphone.isNotEmpty() }
            .map { Pair(it, sortedAndroidContacts.contactsMap[it.contactId]) })
            .mapNotNull { (sp, ac) ->
                ac?.let {
                    // Every item built here gets the softphone label, whatever type the stored
                    // entry has.
                    matchNameOrSoftphoneAndCreateItem(
                            ac.nameForDisplay,
                            sp.softphone,
                            smartDialNameMatcher,
                            branding,
                            ac.nameForSorting,
                            Avatar.of(ac.avatarUri),
                            getString,
                            getPresenceForContact(ac)

                    )
                }
            }
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    emptyList()
}

/**
 * Produces one candidate per non-empty vCard phone number of each buddy, followed by one candidate
 * per buddy with a non-empty softphone, so a buddy can appear several times. Because the result is
 * a lazy sequence, these lambdas run when the caller iterates it, outside this try; in filter that
 * happens inside its own catch.
 */
fun findMatchingNumbersAndSoftphonesAmongXmppBuddies(
        xmppBuddies: Collection<XmppBuddy>,
        getString: (Int) -> String,
        smartDialNameMatcher: SmartDialNameMatcher,
        branding: Branding
): Sequence<T9ListItem.Contact> = try {

    // Pairing each number with its buddy keeps the buddy's name, avatar and presence available
    // when the number is matched.
    xmppBuddies.asSequence()
            .flatMap { buddy -> buddy.vCard.phoneNumbers.asSequence().map { Pair(buddy, it) } }
            .filter { (_, number) -> number.number.isNotEmpty() }
            .mapNotNull { (buddy, number) ->
                matchNameOrNumberAndCreateItem(
                        buddy
                                .formattedNames
                                .nameForDisplayWithSignifiedSortOrder,
                        number
                                .number,
                        smartDialNameMatcher,
                        branding,
                        buddy
                                .formattedNames
                                .nameForSorting,
                        Avatar.of(buddy),
                        number
                                .phoneTypes
                                .firstOrNull()
                                .let {
                                    // Uses the first listed phone type, or Cell when the number
                                    // has none, and removes every colon from the resource text so
                                    // a label ending in ':' reads cleanly.
                                    getString((it ?: VCardPhoneNumber.Type.Cell)
                                                      .stringRes)
                                            .replace(":", "")

                                },
                        buddy
                                .presence
                                .status

                )
            } + xmppBuddies.asSequence().filter { it.vCard.softphone.isNotEmpty() }.mapNotNull {
        // Softphone candidates share the same name matching, highlighting and presence as the
        // number candidates but always carry the softphone label.
        matchNameOrSoftphoneAndCreateItem(
                it.formattedNames
                        .nameForDisplayWithSignifiedSortOrder,
                it.vCard
                        .softphone,
                smartDialNameMatcher,
                branding,
                it.formattedNames
                        .nameForSorting
                ,Avatar.of(it),
                getString,
                it.presence
                        .status
        )
    }
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    emptySequence()
}

/**
 * Returns an item when the name matches from its start or the number matches, each highlighted
 * independently in the brand tint, and null when neither matches or anything throws.
 */
fun matchNameOrNumberAndCreateItem(nameForDisplay: CharSequence,
                                   number: String,
                                   smartDialNameMatcher: SmartDialNameMatcher,
                                   branding: Branding,
                                   nameForSorting: String,
                                   avatar: Avatar,
                                   numberLabel: String,
                                   presenceStatus: EPresenceStatus?): T9ListItem.Contact? = try {
    var result: T9ListItem.Contact? = null

    var nameForDisplay_ = nameForDisplay
    // matchPositions is read right after this call, so no other matcher call may come between
    // them.
    val matchesNameStartsWith = smartDialNameMatcher.matchesNameStartWith(nameForDisplay_.toString())
    if (matchesNameStartsWith) {
        val spannable = SpannableStringBuilder(nameForDisplay_)
        // One span per matched range; a range of start 0 and end 3 on 'Anna' tints 'Ann'.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge untinted.
        for (position in smartDialNameMatcher.matchPositions) {
            val span = ForegroundColorSpan(branding.getColorBrandTint().value)
            // A failing span is logged and skipped alone, so the item is still built with whatever
            // spans succeeded.
            try {
                spannable.setSpan(span, position.start, position.end, SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (ex: Exception) {
                Log.fail(TAG, "$nameForDisplay_ $spannable", ex)
            }
        }
        nameForDisplay_ = spannable
    }

    //check SIP number
    var number_: CharSequence = number
    // This match returns a single range or null rather than setting matchPositions, so exactly one
    // span is applied to the number.
    val matchesNumberStartsWith = smartDialNameMatcher.matchesNumberStartWith(number_.toString())
    if (matchesNumberStartsWith != null) {
        val spannable = SpannableStringBuilder(number_)
        val span = ForegroundColorSpan(branding.getColorBrandTint().value)
        spannable.setSpan(span, matchesNumberStartsWith.start, matchesNumberStartsWith.end, SPAN_EXCLUSIVE_EXCLUSIVE)
        number_ = spannable
    }
    // create item
    if (matchesNameStartsWith || matchesNumberStartsWith != null) {
        // The number field holds the spannable when the number matched and the plain string
        // otherwise; the name field likewise.
        result = T9ListItem.Contact(nameForSorting, nameForDisplay_, number_, numberLabel, avatar,
                presenceStatus = presenceStatus)
    }
    result
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    null
}

/**
 * Works like matchNameOrNumberAndCreateItem but checks the softphone address with the same name
 * matcher and always labels the item with the softphone string resource.
 */
fun matchNameOrSoftphoneAndCreateItem(nameForDisplay: CharSequence,
                                      softphone: String,
                                      smartDialNameMatcher: SmartDialNameMatcher,
                                      branding: Branding,
                                      nameForSorting: String,
                                      avatar: Avatar,
                                      getString: (Int) -> String,
                                      presenceStatus: EPresenceStatus?): T9ListItem.Contact? = try {
    var result: T9ListItem.Contact? = null

    var nameForDisplay_ = nameForDisplay
    val matchesNameStartsWith = smartDialNameMatcher.matchesNameStartWith(nameForDisplay_.toString())
    if (matchesNameStartsWith) {
        val spannable = SpannableStringBuilder(nameForDisplay_)
        // These spans must be applied before the softphone match below, since that second call is
        // followed by another read of matchPositions.
        for (position in smartDialNameMatcher.matchPositions) {
            val span = ForegroundColorSpan(branding.getColorBrandTint().value)
            // Unlike the number variant there is no per-span catch, so one bad range makes the
            // outer catch return null for the whole item.
            spannable.setSpan(span, position.start, position.end, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        nameForDisplay_ = spannable
    }

    //check Softphone
    var softphone_: CharSequence = softphone
    // The softphone address is matched as a name, so its highlighted ranges come from
    // matchPositions like the name's.
    val matchedSoftphone = smartDialNameMatcher.matchesNameStartWith(softphone_.toString())
    if (matchedSoftphone) {
        val spannable = SpannableStringBuilder(softphone_)
        for (position in smartDialNameMatcher.matchPositions) {
            val span = ForegroundColorSpan(branding.getColorBrandTint().value)
            spannable.setSpan(span, position.start, position.end, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        softphone_ = spannable
    }
    // create item
    if (matchesNameStartsWith || matchedSoftphone) {
        result = T9ListItem.Contact(nameForSorting, nameForDisplay_, softphone_, getString(R.string
                        .tPhoneTypeSoftphone), avatar, presenceStatus = presenceStatus)
    }
    result
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    null
}

/**
 * Filters Broadworks directory data for this source and query, then builds directory items in two
 * passes per contact: every phone of a contact whose formatted name contains the query, then each
 * phone whose own number contains it. Items come out in the data's order, with an empty sort name
 * and no presence.
 */
fun findMatchingBroadworks(source: SourceQuery,
                           settings: Settings,
                           branding: Branding,
                           smartDialNameMatcher: SmartDialNameMatcher,
                           bwModule: BroadworksModule,
                           commonNameFormatter: CommonNameFormatter,
                           context: Context,
                           setLastSearchString: Boolean = false)
        : List<T9ListItem.Contact> = try {
    val result = mutableListOf<T9ListItem.Contact>()
    // setLastSearchString is forwarded so only the automatic-search caller in filter records this
    // query in the module.
    val data: List<BroadworksContact> = bwModule.filterData(source, smartDialNameMatcher.query,
            setLastSearchString = setLastSearchString)

    data.forEach { item ->
        val displayNameWithHighlight = commonNameFormatter.formatNameForDisplayAndSignifySortOrder(item.firstName,
                item.lastName)
        // The check ignores case, so a query of 'ann' passes a formatted name containing 'Ann';
        // the per-phone helper still has to match before an item is added.
        if (displayNameWithHighlight.contains(smartDialNameMatcher.query, true))
            item.getPhones(context, settings)
                    .map { phone ->
                    matchNameOrNumberAndCreateDirectoryT9Contact(displayNameWithHighlight, phone.type, phone.number,
                            smartDialNameMatcher, Avatar.NoneBw, branding)
                }.forEach { contact ->
                    contact?.let { result.add(it) }
                }
        // getPhones is called again here, for the number-containment pass.
        item.getPhones(context, settings).forEach {
            if (it.number.contains(smartDialNameMatcher.query, true)) {
                val contact = matchNameOrNumberAndCreateDirectoryT9Contact(displayNameWithHighlight,
                        it.type, it.number, smartDialNameMatcher, Avatar.NoneBw, branding)
                contact?.let { result.add(it) }
            }
        }
    }
    result
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    emptyList()
}

/**
 * Mirrors findMatchingBroadworks for LDAP: it reads the module's cached data for this source and
 * query, and uses the LDAP name formatter and the plain Avatar.None.
 */
fun findMatchingLdap(smartDialNameMatcher: SmartDialNameMatcher,
                     ldapModule: LdapModule,
                     ldapContactNameFormatter: LdapContactNameFormatter,
                     context: Context,
                     source: SourceQuery,
                     branding: Branding,
                     settings: Settings,
                     setLastSearchString: Boolean = false): List<T9ListItem.Contact> = try {
    val result = mutableListOf<T9ListItem.Contact>()
    // The third argument decides whether this query is recorded as the last search string; only
    // automatic mode passes true.
    val data = ldapModule.filteredCachedData(source, smartDialNameMatcher.query, setLastSearchString)
    data.forEach { item ->
        val displayName = ldapContactNameFormatter.formatNameForDisplay(item).toString()
        if (displayName.contains(smartDialNameMatcher.query, true)) {
            item.getPhones(context, settings).map { phone ->
                matchNameOrNumberAndCreateDirectoryT9Contact(displayName, phone.type, phone.number, smartDialNameMatcher,
                        Avatar.None, branding)
            }.forEach { contact -> contact?.let { result.add(it) } }
        }
        item.getPhones(context, settings).forEach {
            if (it.number.contains(smartDialNameMatcher.query, true)) {
                val contact = matchNameOrNumberAndCreateDirectoryT9Contact(displayName, it.type, it.number,
                        smartDialNameMatcher, Avatar.None, branding)
                contact?.let { result.add(it) }
            }
        }
    }
    result
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    emptyList()
}

/**
 * Directory counterpart of matchNameOrNumberAndCreateItem that matches the query anywhere in the
 * name or number rather than from the start; note that numberLabel comes before number here, and
 * callers pass the phone type as the label.
 */
fun matchNameOrNumberAndCreateDirectoryT9Contact(nameForDisplay: CharSequence,
                                                 numberLabel: String,
                                                 number: String,
                                                 smartDialNameMatcher: SmartDialNameMatcher,
                                                 avatar: Avatar,
                                                 branding: Branding): T9ListItem.Contact? = try {
    var result: T9ListItem.Contact? = null
    var nameForDisplay_ = nameForDisplay
    // matchPositions is read straight after this call, as in the local helper, so nothing may call
    // the matcher between them.
    val matchesNameStartsWith = smartDialNameMatcher.matchesNameContains(nameForDisplay_.toString())
    if (matchesNameStartsWith) {
        val spannable = SpannableStringBuilder(nameForDisplay_)
        for (position in smartDialNameMatcher.matchPositions) {
            val span = ForegroundColorSpan(branding.getColorBrandTint().value)
            // A failing span is logged as an error and skipped, leaving the other highlighted
            // ranges in place.
            try {
                spannable.setSpan(span, position.start, position.end, SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (ex: Exception) {
                Log.e(TAG, "$nameForDisplay_ $spannable", ex)
            }
        }
        nameForDisplay_ = spannable
    }

    //check SIP number
    var number_: CharSequence = number
    val matchesNumberStartsWith = smartDialNameMatcher.matchesNumberContains(number_.toString())
    if (matchesNumberStartsWith != null) {
        val spannable = SpannableStringBuilder(number_)
        val span = ForegroundColorSpan(branding.getColorBrandTint().value)
        spannable.setSpan(span, matchesNumberStartsWith.start, matchesNumberStartsWith.end, SPAN_EXCLUSIVE_EXCLUSIVE)
        number_ = spannable
    }
    // create item
    if (matchesNameStartsWith || matchesNumberStartsWith != null) {
        // Directory items carry an empty sort name and null presence, since filter appends them
        // without sorting.
        result = T9ListItem.Contact("", nameForDisplay_, number_, numberLabel, avatar, null)
    }
    result
} catch (ex: Exception) {
    Log.w(TAG, "Exception:$ex")
    null
}
