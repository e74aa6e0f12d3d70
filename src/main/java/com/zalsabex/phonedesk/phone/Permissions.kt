package com.zalsabex.phonedesk.phone

import android.content.Context
import android.os.PowerManager

/** True when the app is exempt from the system's battery optimizations. */
fun Context.isIgnoringBatteryOptimizations(): Boolean =
    getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
