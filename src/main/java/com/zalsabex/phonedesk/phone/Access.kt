package com.zalsabex.phonedesk.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The things the phone can be asked to do, one permission group each.
 *
 * A feature is usable only if all of its permissions are granted.
 */
enum class Access(val key: String, val permissions: List<String>) {
    /**
     * Each feature's key is a short lowercase word, and it lists every permission the feature
     * relies on. The feature counts as granted only when all of them are held.
     */
    Phone("phone", listOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ANSWER_PHONE_CALLS,
    )),
    Calls("calls", listOf(Manifest.permission.READ_CALL_LOG)),
    Sms("sms", listOf(
        Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS,
    )),
    Contacts("contacts", listOf(Manifest.permission.READ_CONTACTS)),
    /** Runtime permissions only from Android 12 on; nothing to ask for before that. */
    Bluetooth(
        "bluetooth",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        } else {
            // An empty list makes granted() always true, so on older Android this feature never
            // shows up as missing or adds to the prompt.
            emptyList()
        },
    ),
    /** Lets the app post notifications; a runtime permission only from Android 13 on. */
    Notifications(
        "notifications",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyList()
        },
    );

    /** Whether every permission backing this feature is currently granted. */
    fun granted(context: Context): Boolean = permissions.all {
        // Checked fresh on every call with no caching, because the user can revoke a permission in
        // Settings at any time.
        ContextCompat.checkSelfPermission(context, it) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Both helpers walk entries in declaration order, so missing() and the prompt list features in
     * the order they are declared above.
     */
    companion object {
        /** Access features not granted right now. */
        fun missing(context: Context): List<Access> = entries.filterNot { it.granted(context) }

        /** Every permission of every feature, for one combined runtime-permission prompt. */
        fun allPermissions(): Array<String> = entries.flatMap { it.permissions }.toTypedArray()
    }
}
