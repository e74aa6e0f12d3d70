package com.zalsabex.phonedesk.service

import android.content.Context
import android.util.Log
import com.zalsabex.phonedesk.data.PairingStore
import com.zalsabex.phonedesk.net.PcConnection
import com.zalsabex.phonedesk.phone.Access
import com.zalsabex.phonedesk.phone.CallControl
import com.zalsabex.phonedesk.phone.CallEvent
import com.zalsabex.phonedesk.phone.CallMonitor
import com.zalsabex.phonedesk.phone.DeviceStatus
import com.zalsabex.phonedesk.phone.PcBluetooth
import com.zalsabex.phonedesk.phone.SmsItem
import com.zalsabex.phonedesk.phone.SmsRepository
import com.zalsabex.phonedesk.phone.SmsSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the PC link from the phone's side: routes the commands the PC sends
 * (call, answer, hang up, send/sync messages) and streams the phone's state
 * back (calls, new messages, device status, permissions).
 */
class Bridge(private val context: Context, private val scope: CoroutineScope) {

    /**
     * Each call event is sent on its own coroutine, so the monitor's callback never waits on the
     * network.
     */
    private val calls = CallMonitor(context) { event -> scope.launch { sendCall(event) } }
    private val control = CallControl(context)
    private val sms = SmsRepository(context)
    private val sender = SmsSender(context)

    private var pairTimeout: Job? = null

    /** The active PC connection; assigned by whoever owns the link. */
    lateinit var connection: PcConnection

    /** Begin observing calls and messages. */
    fun start() {
        calls.start()
        sms.watch(::onNewMessages)
    }

    fun stop() {
        calls.stop()
        sms.stopWatching()
    }

    /** Announce the permissions and current state the moment a PC links. */
    suspend fun onConnected() {
        // Watching starts again on each connection, and "state.get" reaches it through this method
        // too.
        sms.watch(::onNewMessages)
        sendPermissions()
        connection.send(DeviceStatus.read(context))
        sendCall(calls.current)
    }

    suspend fun pushStatus() {
        connection.send(DeviceStatus.read(context))
    }

    /** Handle one message from the PC. */
    suspend fun handle(message: JSONObject) {
        val type = message.optString("type")
        // An absent or empty requestId is treated as no requestId.
        val requestId = message.optString("requestId").ifEmpty { null }
        try {
            when (type) {
                "state.get" -> onConnected()
                "sms.sync" -> {
                    // Without "sinceMs" the sync reaches back 30 days: 30 × 86,400,000 ms is
                    // 2,592,000,000 ms before now.
                    val since = message.optLong("sinceMs", System.currentTimeMillis() - 30L * 86_400_000L)
                    val messages = withContext(Dispatchers.IO) { sms.since(since) }
                    sendMessages(messages, initial = true)
                }
                "sms.send" -> {
                    sender.send(message.getString("number"), message.getString("text"))
                    reply(requestId, error = null)
                }
                "dial" -> {
                    val number = message.getString("number")
                    calls.lastDialed = number
                    control.dial(number)
                    // No call state within a few seconds means the direct dial
                    // had no effect: fall back to the call screen, and report a
                    // failure if that doesn't start a call either.
                    if (!callStarted()) {
                        Log.w(TAG, "placeCall had no effect; opening the call screen")
                        control.dialViaScreen(number)
                        if (!callStarted()) {
                            // error() throws IllegalStateException, so the catch below turns the
                            // dial failure reason into a failed result for the PC.
                            error(control.dialFailedReason())
                        }
                    }
                    // Reached only when one of the two dial attempts produced a non-idle call
                    // state.
                    reply(requestId, error = null)
                }
                "answer" -> { control.answer(); reply(requestId, null) }
                "hangup" -> { control.hangUp(); reply(requestId, null) }
                "ping" -> connection.send(JSONObject().put("type", "pong"))
                "pc.info" -> {
                    // Remember the PC's Bluetooth address; anything that isn't
                    // a 17-character address is stored as none.
                    val address = message.optString("btAddress").takeIf { it.length == 17 }
                    PairingStore(context).pcBluetooth = address
                }
                "bt.paired" -> {
                    // Cancelling first keeps the pending timeout from overwriting the result set
                    // here.
                    pairTimeout?.cancel()
                    PcBluetooth.pairing.value = if (message.optBoolean("ok")) {
                        PcBluetooth.Pairing.Done
                    } else {
                        PcBluetooth.Pairing.Failed(
                            message.optString("error", "Bluetooth pairing failed. Try again."),
                        )
                    }
                }
                else -> Log.i(TAG, "ignored $type")
            }
        } catch (e: Exception) {
            Log.w(TAG, "$type failed: ${e.message}")
            // Every command that throws still answers its request, using a generic message when
            // the exception has none.
            reply(requestId, e.message ?: "The phone couldn't do that.")
        }
    }

    /** Ask the PC to pair over Bluetooth; fails at once if the PC isn't connected. */
    suspend fun requestBluetoothPair(name: String) {
        PcBluetooth.pairing.value = PcBluetooth.Pairing.Working
        val sent = connection.send(
            JSONObject().put("type", "bt.pair").put("name", name),
        )
        // A false result from send is treated as no PC link, so the pairing fails at once without
        // starting a timer.
        if (!sent) {
            PcBluetooth.pairing.value = PcBluetooth.Pairing.Failed(
                "Connect to the PC over Wi-Fi first, then try again.",
            )
            return
        }
        // If the PC hasn't answered within the timeout, report the pairing as failed.
        pairTimeout?.cancel()
        pairTimeout = scope.launch {
            delay(BT_PAIR_TIMEOUT_MS)
            // Only a pairing that is still Working is overwritten, so a Done or Failed already set
            // by "bt.paired" is left alone.
            if (PcBluetooth.pairing.value == PcBluetooth.Pairing.Working) {
                PcBluetooth.pairing.value =
                    PcBluetooth.Pairing.Failed("The PC didn't answer. Try again.")
            }
        }
    }

    /**
     * Polls every 200 ms for up to 4,000 ms, about 20 checks; a timeout gives false rather than
     * throwing.
     */
    private suspend fun callStarted(): Boolean =
        withTimeoutOrNull(4_000) {
            while (calls.current.state == "idle") delay(200)
            true
        } ?: false

    private suspend fun reply(requestId: String?, error: String?) {
        // Commands sent without a requestId get no result message.
        requestId ?: return
        val msg = JSONObject().put("type", "result").put("requestId", requestId)
            .put("ok", error == null)
        if (error != null) msg.put("error", error)
        connection.send(msg)
    }

    private suspend fun sendCall(event: CallEvent) {
        // The name comes from the SMS repository's lookup; a missing name or number is sent as
        // JSON null rather than left out.
        val name = sms.nameFor(event.number)
        connection.send(
            JSONObject().put("type", "call").put("state", event.state)
                .put("number", event.number ?: JSONObject.NULL)
                .put("name", name ?: JSONObject.NULL)
                .put("direction", event.direction),
        )
    }

    private fun onNewMessages(items: List<SmsItem>) {
        scope.launch { sendMessages(items, initial = false) }
    }

    /** Sends messages in chunks; only the last chunk of an initial sync is flagged initial. */
    private suspend fun sendMessages(items: List<SmsItem>, initial: Boolean) {
        // An empty list still yields one empty chunk, so the PC always receives a message and an
        // initial sync always ends with one flagged initial.
        val chunks = items.chunked(CHUNK).ifEmpty { listOf(emptyList()) }
        chunks.forEachIndexed { i, chunk ->
            connection.send(
                JSONObject().put("type", "sms.messages")
                    .put("initial", initial && i == chunks.lastIndex)
                    .put("messages", sms.toJson(chunk)),
            )
        }
    }

    private suspend fun sendPermissions() {
        val missing = JSONArray()
        Access.missing(context).forEach { missing.put(it.key) }
        connection.send(JSONObject().put("type", "permissions").put("missing", missing))
    }

    private companion object {
        const val TAG = "Bridge"
        const val CHUNK = 200
        /**
         * Two minutes, given in milliseconds.
         */
        const val BT_PAIR_TIMEOUT_MS = 2 * 60_000L
    }
}
