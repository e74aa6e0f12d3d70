package com.zalsabex.phonedesk.phone

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Sends a short message in the background via the system SmsManager,
 * with no on-device UI. The one prerequisite is the SEND_SMS grant
 * (Access.Sms); until then this throws a clear error instead of falling
 * back to a composer.
 */
class SmsSender(private val context: Context) {

    private val counter = AtomicInteger()

    /**
     * Send [text] to [number]. Suspends until every part reports sent (or
     * fails), or until the 60-second timeout.
     * Throws IllegalArgumentException (missing SEND_SMS) or
     * IllegalStateException (send failure).
     */
    @Suppress("DEPRECATION") // getDefault() is the path below API 31.
    suspend fun send(number: String, text: String) {
        // Checked first so a missing grant fails with a readable message before anything is
        // registered.
        if (!Access.Sms.granted(context)) {
            throw IllegalArgumentException("Allow SMS access in PhoneDesk on the phone.")
        }
        val manager: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.getSystemService(SmsManager::class.java)
        else
            SmsManager.getDefault()

        // Split long text into parts the network accepts.
        val parts = manager.divideMessage(text)
        // A fresh action per call keeps concurrent sends from receiving each other's part results,
        // since the filter matches this action only.
        val action = "com.zalsabex.phonedesk.SMS_SENT_${counter.incrementAndGet()}"

        // A part whose result never arrives would otherwise suspend forever; the timeout cancels
        // the wait, which unregisters the receiver.
        withTimeout(60_000) {
            suspendCancellableCoroutine<Unit> { cont ->
                var remaining = parts.size
                var failedCode: Int? = null

                // Part results arrive on the main thread, so the counters need no locking; one
                // failed part marks the whole send failed, but waiting continues until every part
                // has reported.
                val receiver: BroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent) {
                        if (resultCode != Activity.RESULT_OK) failedCode = resultCode
                        remaining--
                        if (remaining == 0) {
                            // Guarded because cancellation may already have unregistered the
                            // receiver, and unregistering twice throws.
                            runCatching { context.unregisterReceiver(this) }
                            val code = failedCode
                            if (code == null) cont.resume(Unit)
                            else cont.resumeWithException(
                                IllegalStateException(describe(code)),
                            )
                        }
                    }
                }
                // Per-part result broadcasts come back through our own
                // package-bound PendingIntents.
                ContextCompat.registerReceiver(
                    context, receiver, IntentFilter(action),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                // Covers the timeout and caller cancellation, when the last part result never
                // arrives and the receiver would otherwise leak.
                cont.invokeOnCancellation {
                    runCatching { context.unregisterReceiver(receiver) }
                }

                val sentIntents = ArrayList<PendingIntent>(parts.size)
                // The part index is the request code, so each part gets a distinct PendingIntent
                // rather than sharing one; for three parts, codes are 0, 1 and 2.
                for (i in parts.indices) {
                    sentIntents.add(
                        PendingIntent.getBroadcast(
                            context, i,
                            Intent(action).setPackage(context.packageName),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT,
                        ),
                    )
                }

                // Post one message with a per-part sent-PendingIntent.
                manager.sendMultipartTextMessage(
                    number, /* scAddress = */ null, parts, sentIntents,
                    /* deliveryIntents = */ null,
                )
            }
        }
    }

    /**
     * Codes not listed fall through to a message that includes the raw number.
     */
    private fun describe(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_NO_SERVICE -> "The phone has no mobile service."
        SmsManager.RESULT_ERROR_RADIO_OFF -> "The phone is in airplane mode."
        SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NULL_PDU ->
            "The network didn't accept the message."
        else -> "The message couldn't be sent (error $code)."
    }
}
