/*
 * Reports whether a Bluetooth adapter exists, the adapter's name, and whether the PC address saved
 * in PairingStore is among the adapter's bonded devices. It also holds pairing progress as one
 * shared state flow. The name and bond checks run only when Access.Bluetooth.granted is true, and
 * any exception from the adapter becomes null or false.
 */
package com.zalsabex.phonedesk.phone

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.zalsabex.phonedesk.data.PairingStore
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Bluetooth adapter access and pairing state for the PC link.
 */
object PcBluetooth {

    fun available(context: Context): Boolean = adapter(context) != null

    fun phoneName(context: Context): String? = Access.Bluetooth.granted(context).ifTrue {
        runCatching { adapter(context)?.name }.getOrNull()
    }

    fun isPaired(context: Context): Boolean {
        // With no stored PC address the answer is false before permission is checked.
        val stored = PairingStore(context).pcBluetooth ?: return false
        return Access.Bluetooth.granted(context).ifTrue {
            runCatching {
                // Addresses are compared ignoring case, so a stored lower-case address still
                // matches the adapter's form.
                adapter(context)?.bondedDevices?.any { it.address.equals(stored, ignoreCase = true) }
            }.getOrNull() == true
        } == true
    }

    private fun adapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    sealed interface Pairing {
        data object Idle : Pairing
        data object Working : Pairing
        data object Done : Pairing
        data class Failed(val reason: String) : Pairing
    }

    /**
     * Starts at Idle and, living in an object, is one flow seen by every collector.
     */
    val pairing = MutableStateFlow<Pairing>(Pairing.Idle)

}

/**
 * Yields null when false, which is why isPaired compares with == true to turn null into false.
 */
private inline fun <T> Boolean.ifTrue(block: () -> T): T? = if (this) block() else null
