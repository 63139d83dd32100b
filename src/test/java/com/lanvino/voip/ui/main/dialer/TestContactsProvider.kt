/*
 * Answers ContentProvider queries from an in-memory SQLite database holding a contacts table and a
 * data table. Each add writes one contact row, a structured-name row and a mobile phone row for
 * it, and query reads whichever table the URI's first path segment names.
 */
package com.lanvino.voip.ui.main.dialer

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

/** The device's address book for the tests: its contacts and data tables in an in-memory database. */
class TestContactsProvider : ContentProvider() {
    /**
     * Built on first use; create(null) gives a database with no file behind it.
     */
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)")
            execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, display_name TEXT)")
        }
    }

    /** A contact named [given] [family] with a mobile [number]. */
    fun add(id: Long, given: String, family: String, number: String) {
        val name = "$given $family"
        db.execSQL("INSERT INTO contacts VALUES (?, ?)", arrayOf(id, name))
        // The data columns are contact_id, mimetype, data1, data2, data3 and display_name. The
        // name row puts given in data2 and family in data3, and the phone row puts the number in
        // data1 and TYPE_MOBILE in data2.
        db.execSQL("INSERT INTO data VALUES (?, ?, NULL, ?, ?, ?)", arrayOf(id, StructuredName.CONTENT_ITEM_TYPE, given, family, name))
        db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, NULL, ?)", arrayOf(id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE, name))
    }

    override fun onCreate() = true

    /**
     * A URI with no path segment throws here, and nothing groups the rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query(uri.pathSegments[0], projection, selection, args, null, null, sort)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
}
