/*
 * Builds a one-off JSON "status" message for the PC from the sticky battery broadcast and
 * TelephonyManager. Missing battery data gives -1, and a failing signal or roaming read gives -1
 * or false.
 */
package com.zalsabex.phonedesk.phone

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import org.json.JSONObject

/**
 * A snapshot of the phone's own state: battery, signal bars, network name and
 * roaming. All from standard APIs.
 */
object DeviceStatus {
    fun read(context: Context): JSONObject {
        // A null receiver registers nothing; the call only returns the last sticky battery intent,
        // or null.
        val battery = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Any nonzero plugged source counts as charging.
        val charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

        val telephony = context.getSystemService(TelephonyManager::class.java)

        // Signal bars (0 none .. 4 full) on API 28+. -1 before that or when unknown.
        val bars = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { telephony.signalStrength?.level ?: -1 }.getOrDefault(-1)
        } else {
            -1
        }

        // Battery becomes a percentage: level 45 on scale 50 gives 45*100/50 = 90. "service" is
        // true only when an operator name is reported.
        return JSONObject()
            .put("type", "status")
            .put("battery", if (level >= 0 && scale > 0) level * 100 / scale else -1)
            .put("charging", charging)
            .put("signal", bars)
            .put("network", telephony.networkOperatorName ?: "")
            .put("service", !telephony.networkOperatorName.isNullOrEmpty())
            .put("roaming", runCatching { telephony.isNetworkRoaming }.getOrDefault(false))
    }
}
