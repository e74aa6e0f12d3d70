package com.zalsabex.phonedesk.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Watches the telephone state so the PC can show a live "on a call" bar.
 *
 * Listens to `PHONE_STATE` and reports ringing / off-hook / idle, the number
 * when known, and the call's direction.
 */
class CallMonitor(private val context: Context, private val onChange: (CallEvent) -> Unit) {
    /**
     * current is read from other threads; the other fields are only touched inside handle().
     */
    @Volatile
    var current: CallEvent = CallEvent("idle", null, "incoming")
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
            val incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            handle(state, incoming)
        }
    }

    /** The number we last dialed, so an outgoing call shows who it is to. */
    @Volatile
    var lastDialed: String? = null
    private var number: String? = null
    private var lastState: String = TelephonyManager.EXTRA_STATE_IDLE
    private var direction: String = "incoming"

    fun start() {
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    fun stop() {
        runCatching { context.unregisterReceiver(receiver) }
    }

    private fun handle(state: String, incoming: String?) {
        // Off-hook straight from idle, with no ringing first, is an outgoing call; its
        // number is the one last dialed when known. Ringing marks an incoming call.
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                direction = "incoming"
                if (!incoming.isNullOrBlank()) number = incoming
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // Ringing always comes between idle and off-hook on an incoming call. So idle
                // followed directly by off-hook means this phone dialed out.
                if (lastState == TelephonyManager.EXTRA_STATE_IDLE) {
                    direction = "outgoing"
                    // Falls back to the broadcast number when nothing was dialed from here.
                    number = lastDialed ?: incoming
                } else if (!incoming.isNullOrBlank()) {
                    number = incoming
                }
            }
            // The dialed number is forgotten at hang-up, so the next outgoing call cannot pick up
            // a stale number.
            TelephonyManager.EXTRA_STATE_IDLE -> lastDialed = null
        }

        val event = CallEvent(
            state = when (state) {
                TelephonyManager.EXTRA_STATE_RINGING -> "ringing"
                TelephonyManager.EXTRA_STATE_OFFHOOK -> "offhook"
                else -> "idle"
            },
            number = if (state == TelephonyManager.EXTRA_STATE_IDLE) null else number,
            direction = direction,
        )
        // The number is cleared only after the idle event is built. Direction is kept, so idle
        // still reports the last call's direction.
        if (state == TelephonyManager.EXTRA_STATE_IDLE) number = null
        lastState = state

        // Repeated broadcasts with the same state and number are dropped, so the PC sees each
        // change once.
        if (event != current) {
            current = event
            onChange(event)
        }
    }
}
