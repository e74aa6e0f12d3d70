package com.zalsabex.phonedesk

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.pc.StandInPc

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper and the service host until [done] holds; fails after [seconds]. */
fun eventually(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        ServiceHost.deliver(app)
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The next message of [type] the phone sent the stand-in PC. */
fun StandInPc.next(type: String): JSONObject {
    var line: String? = null
    eventually { take(type, 20)?.also { line = it } != null }
    return JSONObject(line!!)
}
