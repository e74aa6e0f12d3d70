package com.zalsabex.phonedesk

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalsabex.phonedesk.net.LinkStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2 to 4: pairing by QR code, by link and by typed address and code. */
@RunWith(AndroidJUnit4::class)
class PairingTest : WithStandInPc() {

    @Test
    fun scanningThePcsQrCodePairsAndConnects() {
        System.setProperty("phonedesk.scan", pc.link())
        open()
        compose.click("Scan QR code")
        eventually { status == LinkStatus.Connected(pc.pcName) }
        assertEquals(pc.code, pc.next("hello").getString("pairCode"))
        assertEquals(pc.fingerprint, store.paired!!.fingerprint)
        assertEquals(pc.pcId, store.paired!!.pcId)
        compose.onNodeWithText("Connected to Stand-in PC").assertExists()
    }

    @Test
    fun aCodeWithAnotherCertificateNeverConnects() {
        System.setProperty("phonedesk.scan", pc.link().replace(pc.fingerprint, "AB".repeat(32)))
        open()
        compose.click("Scan QR code")
        eventually { status == LinkStatus.Connecting(pc.pcName) }
        assertNull(pc.take("hello", 3_000))
        assertNull(store.paired)
        compose.onNodeWithText("Connecting to Stand-in PC…").assertExists()
    }

    @Test
    fun openingThePairingLinkPairs() {
        pairByLink()
        assertEquals(pc.code, pc.next("hello").getString("pairCode"))
        assertEquals(listOf("127.0.0.1"), store.paired!!.hosts)
    }

    @Test
    fun aTypedCodeConnectsOnlyToAPcWhoseCertificateIsKnown() {
        val address = "127.0.0.1:" + pc.link().substringAfter("&p=").substringBefore('&')
        open()
        compose.click("Enter code")
        compose.onNodeWithText("PC address").performTextInput(address)
        compose.onNodeWithText("Pairing code").performTextInput(pc.code)
        compose.click("Pair")
        eventually { status == LinkStatus.Connecting("PC") }
        assertNull(pc.take("hello", 3_000))

        // Paired once, then a wrong code is rejected: the stored certificate stays, and typing
        // the address and code connects.
        pairByLink()
        open(pc.link().replace("c=${pc.code}", "c=000000"))
        eventually { status is LinkStatus.PairingNeeded }
        compose.onNodeWithText("Pair again").assertExists()
        compose.click("Enter code")
        compose.onNodeWithText("PC address").performTextInput(address)
        compose.onNodeWithText("Pairing code").performTextInput(pc.code.chunked(3).joinToString(" "))
        compose.click("Pair")
        eventually { status == LinkStatus.Connected(pc.pcName) }
    }
}
