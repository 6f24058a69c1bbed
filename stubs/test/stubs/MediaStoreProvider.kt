// Stand-in for the device's MediaStore (authority media), which Robolectric lacks: file records
// in SQLite, each with a real file under the external storage folder. The host's part registers it
// with Robolectric.setupContentProvider.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, " +
            "_data TEXT, _size INTEGER, date_modified INTEGER, bucket_display_name TEXT, bucket_id INTEGER)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val relativePath = row.getAsString(FileColumns.RELATIVE_PATH).trimEnd('/') + "/"
        val file = File(Environment.getExternalStorageDirectory(), relativePath + row.getAsString(FileColumns.DISPLAY_NAME))
        file.parentFile!!.mkdirs()
        file.createNewFile()
        row.put(FileColumns.RELATIVE_PATH, relativePath)
        row.put(FileColumns.DATA, file.path)
        row.put(FileColumns.BUCKET_DISPLAY_NAME, file.parentFile!!.name)
        row.put(FileColumns.BUCKET_ID, file.parent!!.lowercase().hashCode())
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    /**
     * A uri with no record throws NullPointerException here, where MediaStore throws
     * FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dataOf(uri)!!), ParcelFileDescriptor.parseMode(mode))

    /** Answers with the caller's projection, selection and order; size and date are the file's. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Size and date are reread from each file on every query, so writes show up without
        // MediaStore's scan.
        db.query("files", arrayOf(FileColumns._ID, FileColumns.DATA), null, null, null, null, null).use {
            while (it.moveToNext()) {
                val file = File(it.getString(1))
                val values = ContentValues().apply {
                    put(FileColumns.SIZE, file.length())
                    put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
                }
                db.update("files", values, "_id = ?", arrayOf(it.getString(0)))
            }
        }
        val (where, args) = rowsOf(uri, selection, selectionArgs)
        return db.query("files", projection, where, args, null, null, sortOrder)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        dataOf(uri)?.let { File(it).delete() }
        val (where, args) = rowsOf(uri, selection, selectionArgs)
        return db.delete("files", where, args)
    }

    /**
     * Changes nothing and reports 0 rows, unlike MediaStore.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Gives null, where MediaStore gives the item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    private fun dataOf(uri: Uri): String? =
        db.query("files", arrayOf(FileColumns.DATA), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
}
