/*
 * Loads every device contact into a map keyed by id, fills in given name, family name and company
 * from the data table, and returns the contacts sorted with a section index. The contact table is
 * read first, then three data-table passes, one per field, all writing into the same map. Both
 * steps and the whole call are timed through PerfLog. Any exception yields an empty result instead
 * of propagating.
 */
package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.uiframework.lists.recycler.sortContactsForRecyclerWithIndexer
import com.lanvino.common.util.Log

private const val TAG = "AndroidContactsRepository"

internal fun getUnfilteredContacts(
    contentResolver: ContentResolver,
    contactNameFormatter: ContactNameFormatter,
    settings: ISettingsReader<ESetting>
): SortedAndroidContacts = PerfLog.logR("getUnfilteredContacts") {
    try {

        Log.d(
            TAG, "Fetching all contacts."
        )

        // Shared by every loader below and returned alongside the sorted list for lookup by id.
        val contacts = HashMap<Long, AndroidContact>()

        PerfLog.log("getUnfilteredContacts contact table") {
            // The contact table is read before the data-table passes, and all of them use the same
            // contacts map.
            contentResolver.runQuery(
                ContactTableLoader,
                ContactTableLoader(contentResolver, settings, contacts)
            )
        }

        PerfLog.log("getUnfilteredContacts data table") {
            contentResolver.runQuery(
                DataTableLoader(field = DataTableLoader.Field.GIVEN_NAME),
                DataTableLoader(contentResolver, contacts, contactNameFormatter)
            )
            contentResolver.runQuery(
                DataTableLoader(field = DataTableLoader.Field.FAMILY_NAME),
                DataTableLoader(contentResolver, contacts, contactNameFormatter)
            )
            contentResolver.runQuery(
                DataTableLoader(field = DataTableLoader.Field.COMPANY),
                DataTableLoader(contentResolver, contacts, contactNameFormatter)
            )
        }
        // Sorting uses ContactSortKey, and section labels are derived from the sorted list so the
        // index follows the same order.
        val sortedContacts =
            sortContactsForRecyclerWithIndexer(
                contacts.values,
                ContactSortKey
            )

        SortedAndroidContacts(
            sortedContacts,
            contacts,
            Sections(sortedContacts.asSequence().map(ContactSectionLabel))
        )
    } catch (e: SecurityException) {
        Log.w(
            TAG, "SecurityException:$e"
        )
        SortedAndroidContacts(
            emptyList(),
            emptyMap(),
            Sections(emptyList())
        )
    } catch (e: Exception) {
        Log.fail(
            TAG,
            e
        )
        SortedAndroidContacts(
            emptyList(),
            emptyMap(),
            Sections(emptyList())
        )
    }
}
