/*
 * Loads device contacts from the contacts provider in two passes. A contact-table query fills a
 * map by id. Then one data-table query per name field fills in the given name, family name or
 * company and reformats the name. The loaders are cursor callbacks handed to runQuery. The data
 * loaders only update contacts already in the map, so the contact table must be read first.
 */
package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/** A query of the contacts provider. */
open class ContentQuery(val uri: Uri, val projection: Array<String>, val selection: String?, val selectionArgs: Array<String>?)

/** Runs the query and hands each row to the loader. */
fun ContentResolver.runQuery(query: ContentQuery, loader: (Cursor) -> Unit) {
    /**
     * A null cursor from the provider counts as no rows. use closes the cursor even when a loader
     * throws.
     */
    query(query.uri, query.projection, query.selection, query.selectionArgs, null)?.use { cursor ->
        while (cursor.moveToNext()) loader(cursor)
    }
}

/** Adds a contact for each row of the contact table. */
class ContactTableLoader(
    contentResolver: ContentResolver,
    settings: ISettingsReader<ESetting>,
    private val contacts: MutableMap<Long, AndroidContact>
) : (Cursor) -> Unit {
    override fun invoke(cursor: Cursor) {
        // Columns follow the projection order: 0 is the id and 1 the primary display name. A null
        // name becomes empty.
        val id = cursor.getLong(0)
        // A repeated id replaces the earlier contact.
        contacts[id] = AndroidContact(id, cursor.getString(1).orEmpty())
    }

    /**
     * The companion is itself the query, so the class name can be passed directly to runQuery.
     */
    companion object : ContentQuery(Contacts.CONTENT_URI, arrayOf(Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY), null, null)
}

/** Sets one name field of the loaded contacts from the data table and formats their names again. */
class DataTableLoader(
    contentResolver: ContentResolver,
    private val contacts: MutableMap<Long, AndroidContact>,
    private val contactNameFormatter: ContactNameFormatter
) : (Cursor) -> Unit {
    enum class Field(val mimeType: String, val column: String) {
        GIVEN_NAME(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME),
        FAMILY_NAME(StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME),
        COMPANY(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY)
    }

    override fun invoke(cursor: Cursor) {
        // Rows for contacts the contact-table pass did not load are skipped, and so are null
        // values.
        val contact = contacts[cursor.getLong(0)] ?: return
        val value = cursor.getString(1) ?: return
        // The field is found from the name of the second projected column. first throws if no
        // field uses that column.
        when (Field.entries.first { it.column == cursor.getColumnName(1) }) {
            Field.GIVEN_NAME -> contact.givenName = value
            Field.FAMILY_NAME -> contact.familyName = value
            Field.COMPANY -> contact.company = value
        }
        // Reformatted after every field, so the name reflects the fields read so far. The last
        // pass gives the final name.
        contact.formattedName = contactNameFormatter.format(contact.givenName, contact.familyName, contact.company, contact.displayName)
    }

    companion object {
        /**
         * Selects only data rows of the field's MIME type. For example, COMPANY reads organization
         * rows with the contact id and the company column.
         */
        operator fun invoke(field: Field) =
            ContentQuery(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, field.column), "${Data.MIMETYPE} = ?", arrayOf(field.mimeType))
    }
}
