package com.zalsabex.phonedesk

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.net.toUri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalsabex.phonedesk.data.PairingStore
import com.zalsabex.phonedesk.net.LinkStatus
import com.zalsabex.phonedesk.phone.Access
import com.zalsabex.phonedesk.phone.PcBluetooth
import com.zalsabex.phonedesk.service.PhoneDeskService
import com.zalsabex.phonedesk.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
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

/** Scrolls to the node showing [text] and clicks it, as a person would. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** A test against the stand-in PC, with the app's permissions allowed. */
abstract class WithStandInPc {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var pc: StandInPc
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    val store get() = PairingStore(app)
    val status get() = PhoneDeskService.status.value

    @Before
    fun startPc() {
        pc = StandInPc().apply { listen(0) }
        shadowOf(app).grantPermissions(*Access.allPermissions())
    }

    @After
    fun stopAll() {
        scenarios.forEach { it.close() }
        ServiceHost.stop()
        pc.close()
        System.clearProperty("phonedesk.scan")
        PcBluetooth.pairing.value = PcBluetooth.Pairing.Idle
    }

    /** Opens the app (closing a screen already open), with [link] as the intent's data when given. */
    fun open(link: String? = null): ActivityScenario<MainActivity> {
        scenarios.forEach { it.close() }
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(link.toUri())
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }
    }

    /** Opens the app with the stand-in's pairing link and waits for the link to come up. */
    fun pairByLink() = open(pc.link()).also { eventually { status == LinkStatus.Connected(pc.pcName) } }
}
