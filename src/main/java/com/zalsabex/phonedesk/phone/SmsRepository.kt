/*
 * Reads inbox and sent text messages from the Telephony provider, turns them into SmsItem lists
 * and JSON, and reports new rows through a content observer. lastSeenId is shared by since and
 * watch: both move it up to the highest id seen, and the observer fetches only rows with larger
 * ids. Contact names are cached per number, and a miss is stored as an empty string so that number
 * is not looked up again. Queries swallow provider errors and return whatever rows were read
 * before the error.
 */
package com.zalsabex.phonedesk.phone

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads SMS from the Telephony provider, resolves sender names against
 * contacts, and watches the store for new messages.
 */
class SmsRepository(private val context: Context) {

    @Volatile private var lastSeenId = 0L
    /**
     * Non-null while registered, which lets watch skip a second registration.
     */
    private var observer: ContentObserver? = null
    private val names = ConcurrentHashMap<String, String>()

    /** Messages with date >= sinceMs, oldest first. */
    fun since(sinceMs: Long, limit: Int = 2000): List<SmsItem> {
        // Without SMS access the result is empty and lastSeenId is left unchanged.
        if (!Access.Sms.granted(context)) return emptyList()
        // Sorting newest first with LIMIT keeps the latest rows; with 2500 matches and limit 2000,
        // the 2000 newest are kept and then reversed to oldest first. The also step only raises
        // lastSeenId, so the watcher will not re-report these rows.
        return query(
            "date >= ?",
            arrayOf(sinceMs.toString()),
            "date DESC LIMIT $limit",
        ).reversed().also { list -> list.maxOfOrNull { it.id }?.let { if (it > lastSeenId) lastSeenId = it } }
    }

    /** Watch for new inbox/sent messages; invokes [onNew] on the main thread. */
    fun watch(onNew: (List<SmsItem>) -> Unit) {
        if (observer != null || !Access.Sms.granted(context)) return
        // Seeding with the newest existing id keeps old messages from being reported as new.
        if (lastSeenId == 0L) {
            lastSeenId = query(null, null, "_id DESC LIMIT 1").firstOrNull()?.id ?: 0L
        }
        observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // onChange carries no row data, so each call re-queries for ids above lastSeenId.
                val fresh = query("_id > ?", arrayOf(lastSeenId.toString()), "_id ASC")
                    .filter { it.box == "inbox" || it.box == "sent" }
                if (fresh.isNotEmpty()) {
                    // With fresh ids 41 and 42, lastSeenId becomes 42, so the next change does not
                    // deliver them again.
                    lastSeenId = fresh.maxOf { it.id }
                    onNew(fresh)
                }
            }
        }
        // Passing true also reports changes on child URIs of the SMS content URI.
        context.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer!!)
    }

    fun stopWatching() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        // Clearing the field lets a later watch call register again.
        observer = null
    }

    /**
     * The id is written as a string and the date as a number.
     */
    fun toJson(items: List<SmsItem>): JSONArray = JSONArray().apply {
        items.forEach { s ->
            put(
                JSONObject()
                    .put("id", s.id.toString())
                    .put("address", s.address)
                    .put("name", nameFor(s.address))
                    .put("body", s.body)
                    .put("date", s.date)
                    .put("box", s.box)
                    .put("read", s.read),
            )
        }
    }

    fun nameFor(number: String?): String? {
        if (number.isNullOrBlank() || !Access.Contacts.granted(context)) return null
        // A cached empty string means an earlier lookup found no match, so null is returned
        // without querying.
        names[number]?.let { return it.ifEmpty { null } }
        // The encoded number is appended to the phone lookup filter URI, and the first row's
        // display name is used.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val found = runCatching {
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        // Misses and failed queries are cached as empty strings for the life of this repository.
        names[number] = found ?: ""
        return found
    }

    private fun query(selection: String?, args: Array<String>?, order: String?): List<SmsItem> {
        val out = mutableListOf<SmsItem>()
        val projection = arrayOf(
            Telephony.Sms._ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.TYPE,
            Telephony.Sms.READ,
        )
        runCatching {
            context.contentResolver.query(Telephony.Sms.CONTENT_URI, projection, selection, args, order)
                ?.use { c ->
                    while (c.moveToNext()) {
                        // Column indices follow the projection order: id, address, body, date,
                        // type, read.
                        val box = when (c.getInt(4)) {
                            Telephony.Sms.MESSAGE_TYPE_INBOX -> "inbox"
                            Telephony.Sms.MESSAGE_TYPE_SENT -> "sent"
                            else -> continue // drafts/outbox/failed -- not synced
                        }
                        // Rows without an address are skipped, and a missing body becomes an empty
                        // string.
                        val address = c.getString(1) ?: continue
                        out += SmsItem(
                            id = c.getLong(0),
                            address = address,
                            body = c.getString(2) ?: "",
                            date = c.getLong(3),
                            box = box,
                            read = c.getInt(5) == 1,
                        )
                    }
                }
        }
        // If the cursor throws partway through, the rows read so far are still returned.
        return out
    }
}
