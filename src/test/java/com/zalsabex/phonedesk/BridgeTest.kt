package com.zalsabex.phonedesk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.provider.Telephony
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.internal.telephony.ISms
import com.zalsabex.phonedesk.phone.PcBluetooth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Jobs 9 to 11: Bluetooth pairing, the PC's commands, and what the phone streams. */
@RunWith(AndroidJUnit4::class)
class BridgeTest : WithStandInPc() {

    @Before
    fun phone() {
        PhoneData.install()
        // The phone's SMS service, which Robolectric's host leaves out for the default SIM.
        ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sISms", ReflectionHelpers.createNullProxy(ISms::class.java))
    }

    /** Sends [command] as the PC and returns the phone's result for it. */
    private fun command(command: String): JSONObject {
        assertTrue(pc.send(command))
        return pc.next("result").also { assertEquals(JSONObject(command).getString("requestId"), it.getString("requestId")) }
    }

    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
    }

    @Test
    fun simpleCommandsAnswerWithTheirResults() {
        pairByLink()
        assertTrue(pc.send("""{"type":"state.get"}"""))
        pc.next("permissions"); pc.next("permissions")
        pc.next("status"); pc.next("status")
        assertTrue(pc.send("""{"type":"ping"}"""))
        pc.next("pong")
        assertTrue(command("""{"type":"answer","requestId":"a1"}""").getBoolean("ok"))

        assertTrue(pc.send("""{"type":"pc.info","btAddress":"00:11:22:33:44:55"}"""))
        eventually { store.pcBluetooth == "00:11:22:33:44:55" }
        assertTrue(pc.send("""{"type":"pc.info","btAddress":"00:11"}"""))
        eventually { store.pcBluetooth == null }

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        val hangup = command("""{"type":"hangup","requestId":"h1"}""")
        assertFalse(hangup.getBoolean("ok"))
        assertEquals("Allow Phone access in PhoneDesk on the phone.", hangup.getString("error"))
    }

    @Test
    fun messagesSyncInChunksAndSendReportsTheRadiosAnswer() {
        repeat(202) { PhoneData.message("+15550100", "m$it", 1_000L + it) }
        PhoneData.message("+15550100", "draft", 5_000L, Telephony.Sms.MESSAGE_TYPE_DRAFT)
        pairByLink()
        assertTrue(pc.send("""{"type":"sms.sync","sinceMs":1001}"""))
        val first = pc.next("sms.messages")
        val last = pc.next("sms.messages")
        assertFalse(first.getBoolean("initial"))
        assertEquals(200, first.getJSONArray("messages").length())
        assertEquals("m1", first.getJSONArray("messages").getJSONObject(0).getString("body"))
        assertTrue(last.getBoolean("initial"))
        assertEquals("m201", last.getJSONArray("messages").getJSONObject(0).getString("body"))

        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        for ((code, error) in listOf(Activity.RESULT_OK to null, SmsManager.RESULT_ERROR_RADIO_OFF to "The phone is in airplane mode.")) {
            sms.clearLastSentMultipartTextMessageParams()
            assertTrue(pc.send("""{"type":"sms.send","number":"+15550100","text":"Hi","requestId":"s$code"}"""))
            eventually { sms.lastSentMultipartTextMessageParams != null }
            assertEquals("+15550100", sms.lastSentMultipartTextMessageParams.destinationAddress)
            sms.lastSentMultipartTextMessageParams.sentIntents.forEach { it.send(app, code, null) }
            val result = pc.next("result")
            assertEquals(error == null, result.getBoolean("ok"))
            assertEquals(error, result.optString("error").ifEmpty { null })
        }
    }

    @Test
    fun dialIsOkOnceACallStartsAndSaysWhyWhenNone() {
        pairByLink()
        pc.next("call")
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        assertTrue(pc.send("""{"type":"dial","number":"+15550123","requestId":"d1"}"""))
        eventually { telecom.allOutgoingCalls.isNotEmpty() }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        val call = pc.next("call")
        assertEquals("offhook", call.getString("state"))
        assertEquals("+15550123", call.getString("number"))
        assertEquals("outgoing", call.getString("direction"))
        assertTrue(pc.next("result").getBoolean("ok"))
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("idle", pc.next("call").getString("state"))

        val failed = command("""{"type":"dial","number":"+15550123","requestId":"d2"}""")
        assertFalse(failed.getBoolean("ok"))
        assertTrue(failed.getString("error").startsWith("The phone blocked the call."))
        assertEquals(Intent.ACTION_CALL, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun thePhoneStreamsItsStateCallsAndNewMessages() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PhoneData.names["+15550100"] = "Alice"
        pairByLink()
        assertEquals("[\"notifications\"]", pc.next("permissions").getJSONArray("missing").toString())
        assertTrue(pc.next("status").has("battery"))

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550100")
        var call = pc.next("call")
        while (call.getString("state") != "ringing") call = pc.next("call")
        assertEquals("+15550100", call.getString("number"))
        assertEquals("Alice", call.getString("name"))
        assertEquals("incoming", call.getString("direction"))

        PhoneData.message("+15550100", "Hello", System.currentTimeMillis())
        val fresh = pc.next("sms.messages")
        assertFalse(fresh.getBoolean("initial"))
        assertEquals("Hello", fresh.getJSONArray("messages").getJSONObject(0).getString("body"))
        assertEquals("Alice", fresh.getJSONArray("messages").getJSONObject(0).getString("name"))
    }

    @Test
    fun pairBluetoothAsksThePcAndShowsItsAnswer() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        adapter.setName("Test phone")
        val screen = pairByLink()
        compose.click("Pair Bluetooth")
        screen.onActivity {
            val ask = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.action)
            shadowOf(it).receiveResult(ask, 120, null)
        }
        assertEquals("Test phone", pc.next("bt.pair").getString("name"))
        compose.onNodeWithText("Pairing with the PC over Bluetooth…").assertExists()
        assertTrue(pc.send("""{"type":"bt.paired","ok":false,"error":"The PIN didn't match."}"""))
        eventually { PcBluetooth.pairing.value is PcBluetooth.Pairing.Failed }
        compose.onNodeWithText("The PIN didn't match.").assertExists()

        assertTrue(pc.send("""{"type":"pc.info","btAddress":"00:11:22:33:44:55"}"""))
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        assertTrue(pc.send("""{"type":"bt.paired","ok":true}"""))
        eventually { PcBluetooth.pairing.value == PcBluetooth.Pairing.Done }
        compose.onNodeWithText("Pair Bluetooth").assertDoesNotExist()
    }
}
