// Stand-in for the device's Contacts provider (authority com.android.contacts), which Robolectric
// lacks: the data rows, kept in SQLite with the columns that ContactsContract names. The host's part
// registers it with Robolectric.setupContentProvider and inserts the contacts to pick from.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        val data = (1..10).joinToString("") { ", data$it TEXT" }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, display_name TEXT, has_phone_number INTEGER$data)")
        return true
    }

    /** Answers on data and on data/<id>, with the caller's projection, selection and order. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        rowsOf(uri, selection, selectionArgs).let { (where, args) -> db.query("data", projection, where, args, null, null, sortOrder) }

    /**
     * Every uri inserts into the one data table, where the device's provider routes by uri and
     * rejects unknown ones.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values))

    /**
     * Changes nothing and reports 0 rows, unlike the device's provider.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Gives null, where the device's provider gives a MIME type.
     */
    override fun getType(uri: Uri): String? = null
}

/** The selection for a table's uri, narrowed to the row when the uri ends with its id. */
fun rowsOf(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>> {
    val id = uri.lastPathSegment?.toLongOrNull()?.toString()
    val where = listOfNotNull(selection?.let { "($it)" }, id?.let { "_id = ?" }).joinToString(" AND ")
    return where.ifEmpty { null } to (selectionArgs.orEmpty().toList() + listOfNotNull(id)).toTypedArray()
}
