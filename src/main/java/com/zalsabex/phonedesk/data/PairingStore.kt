/*
 * Keeps this phone's generated identity and a single paired PC in the private "pairing"
 * SharedPreferences file. The paired property spreads a PairedPc over separate keys and rebuilds
 * it on read, using the stored PC id as the sign that a pairing exists. Setting paired to null
 * removes those keys and the Bluetooth value as well. rememberHost reads and rewrites paired, so
 * the stored host list stays ordered by most recent success.
 */
package com.zalsabex.phonedesk.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/** Persists the paired PC and the phone's device identity across restarts. */
class PairingStore(context: Context) {

    private val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    /** Stable identity for this phone, generated once and then stored. */
    val deviceId: String
        get() {
            // The first read creates and stores a random UUID. apply() writes to disk
            // asynchronously, but the in-memory preferences return the new id to later reads at
            // once.
            var id = prefs.getString(KEY_DEVICE_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            }
            return id
        }

    val deviceName: String
        get() {
            val model = Build.MANUFACTURER.replaceFirstChar { it.uppercase() } +
                " " + Build.MODEL
            // Avoids repeating the maker: for maker "acme", model "Acme X1" stays "Acme X1", while
            // model "X1" becomes "Acme X1".
            return if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) {
                Build.MODEL
            } else {
                model
            }
        }

    var paired: PairedPc?
        get() {
            // Only the PC id decides whether a pairing exists. The other fields fall back to
            // defaults: name PC, port 47321, and empty strings or an empty host list.
            val id = prefs.getString(KEY_PC_ID, null) ?: return null
            return PairedPc(
                pcId = id,
                pcName = prefs.getString(KEY_PC_NAME, "PC")!!,
                hosts = prefs.getString(KEY_HOSTS, "")!!.split(',').filter { it.isNotBlank() },
                port = prefs.getInt(KEY_PORT, 47321),
                fingerprint = prefs.getString(KEY_FINGERPRINT, "")!!,
                deviceKey = prefs.getString(KEY_DEVICE_KEY, "")!!,
            )
        }
        set(value) {
            prefs.edit().apply {
                if (value == null) {
                    // Clearing also drops pcBluetooth, which is written only through its own
                    // setter, so the stored Bluetooth value never outlives the pairing.
                    for (k in listOf(KEY_PC_ID, KEY_PC_NAME, KEY_HOSTS, KEY_PORT,
                                     KEY_FINGERPRINT, KEY_DEVICE_KEY, KEY_PC_BLUETOOTH)) {
                        remove(k)
                    }
                } else {
                    putString(KEY_PC_ID, value.pcId)
                    putString(KEY_PC_NAME, value.pcName)
                    // Hosts are stored comma-joined and split again on read, with blank entries
                    // dropped.
                    putString(KEY_HOSTS, value.hosts.joinToString(","))
                    putInt(KEY_PORT, value.port)
                    putString(KEY_FINGERPRINT, value.fingerprint)
                    putString(KEY_DEVICE_KEY, value.deviceKey)
                }
            }.apply()
        }

    /** Stored Bluetooth value for the paired PC; cleared together with the pairing. */
    var pcBluetooth: String?
        get() = prefs.getString(KEY_PC_BLUETOOTH, null)
        set(value) = prefs.edit().putString(KEY_PC_BLUETOOTH, value).apply()

    /** Remember a host that worked, moving it to the front of the list (MRU, capped). */
    fun rememberHost(host: String, port: Int) {
        val current = paired ?: return
        // Moves host to the front and keeps at most six entries: [a, b, c] with host b gives [b,
        // a, c]. The port is replaced as well. Nothing happens when no PC is paired.
        val hosts = (listOf(host) + current.hosts.filter { it != host }).take(6)
        paired = current.copy(hosts = hosts, port = port)
    }

    private companion object {
        const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_PC_ID = "pcId"
        private const val KEY_PC_NAME = "pcName"
        private const val KEY_HOSTS = "hosts"
        private const val KEY_PORT = "port"
        private const val KEY_FINGERPRINT = "fingerprint"
        private const val KEY_DEVICE_KEY = "deviceKey"
        const val KEY_PC_BLUETOOTH = "pcBluetooth"
    }
}
