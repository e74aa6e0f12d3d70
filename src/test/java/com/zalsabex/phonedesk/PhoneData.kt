package com.zalsabex.phonedesk

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import org.robolectric.Robolectric

/** The messages and contacts a phone holds: content://sms in a database, and a phone lookup of [names]. */
class PhoneData : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        if (uri.authority == ContactsContract.AUTHORITY) {
            MatrixCursor(projection).apply { names[uri.lastPathSegment.orEmpty()]?.let { addRow(arrayOf(it)) } }
        } else {
            db.query("sms", projection, selection, args, null, null, order)
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("sms", null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val names = mutableMapOf<String, String>()

        fun install() {
            Robolectric.setupContentProvider(PhoneData::class.java, "sms")
            Robolectric.setupContentProvider(PhoneData::class.java, ContactsContract.AUTHORITY)
        }

        fun message(address: String, body: String, date: Long, type: Int = Telephony.Sms.MESSAGE_TYPE_INBOX) {
            app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put("address", address); put("body", body); put("date", date); put("type", type); put("read", 0)
            })
        }
    }
}
