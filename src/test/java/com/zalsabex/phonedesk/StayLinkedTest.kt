package com.zalsabex.phonedesk

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalsabex.phonedesk.net.LinkStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 5 to 7: reconnecting, a rejected key, unpairing, and the notification. */
@RunWith(AndroidJUnit4::class)
class StayLinkedTest : WithStandInPc() {

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun aRestartReconnectsWithTheDeviceKeyAndAMovedPcIsFoundByDiscovery() {
        pairByLink()
        val key = store.paired!!.deviceKey
        ServiceHost.stop()
        open()
        eventually { status == LinkStatus.Connected(pc.pcName) }
        pc.next("hello")
        assertEquals(key, pc.next("hello").getString("deviceKey"))

        val port = pc.listen(0)
        eventually { status is LinkStatus.Connecting }
        eventually { status == LinkStatus.Connected(pc.pcName) }
        assertEquals(port, store.paired!!.port)
    }

    @Test
    fun aRejectedKeyAsksToPairAgainAndForgetsThePairing() {
        pairByLink()
        pc.forgetDevices()
        pc.listen(store.paired!!.port)
        eventually { status is LinkStatus.PairingNeeded }
        assertNull(store.paired)
        compose.onNodeWithText("Pair again").assertExists()
        compose.onNodeWithText("This PC doesn't know this phone. Pair again.").assertExists()
        compose.onNodeWithText("Scan QR code").assertExists()
        assertEquals("Pair again", notificationText())
        compose.click("Try again")
        eventually { status == LinkStatus.NotPaired }
    }

    @Test
    fun unpairingForgetsThePcAndTheNotificationFollows() {
        pairByLink()
        eventually { notificationText() == "Connected to Stand-in PC" }
        compose.click("Unpair")
        eventually { status == LinkStatus.NotPaired }
        assertNull(store.paired)
        eventually { notificationText() == "Not paired" }
        compose.onNodeWithText("Not paired").assertExists()
    }
}
