package com.zalsabex.phonedesk.phone

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Act on telephone calls: dial, answer, hang up, all through [TelecomManager].
 */
class CallControl(private val context: Context) {
    private val telecom = context.getSystemService(TelecomManager::class.java)

    /**
     * Place a call. When more than one SIM is present the outgoing account is
     * picked by [outgoingSim] and passed along with the call.
     */
    fun dial(number: String) {
        // Throws IllegalArgumentException with a message the user can act on, before
        // TelecomManager gets a chance to refuse the call.
        require(Access.Phone.granted(context)) { "Allow Phone access in PhoneDesk on the phone." }
        val extras = Bundle()
        // With one SIM or none, no account extra is set and the system picks the line itself.
        outgoingSim()?.let { extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        val uri = Uri.fromParts("tel", number, null)
        telecom.placeCall(uri, extras)
    }

    /**
     * Start the call from the phone's own screen with [android.content.Intent.ACTION_CALL],
     * so the phone's default dialer places it.
     */
    fun dialViaScreen(number: String) {
        val screen = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        outgoingSim()?.let { screen.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
        context.startActivity(screen)
    }

    /** Why a call from [dialViaScreen] did not start, and what to do about it. */
    fun dialFailedReason(): String =
        if (!Settings.canDrawOverlays(context)) {
            "The phone blocked the call. On the phone, open PhoneDesk and allow " +
                "\"Display over other apps\"."
        } else {
            "The phone didn't start the call. Check the phone's screen for a SIM choice or a prompt."
        }

    /**
     * The SIM to dial from when there is a choice: the default outgoing one, else the
     * first. Null when there is at most one SIM.
     */
    private fun outgoingSim(): PhoneAccountHandle? {
        // A failure here, such as a denied permission, is treated as having no accounts. Dialing
        // then goes ahead without a SIM choice instead of failing.
        val accounts = runCatching { telecom.callCapablePhoneAccounts }.getOrDefault(emptyList())
        if (accounts.size <= 1) return null
        // If there is no default outgoing account, or the lookup throws, the first listed account
        // is used. With two SIMs and no default set, the first SIM always wins.
        return runCatching { telecom.getDefaultOutgoingPhoneAccount("tel") }.getOrNull()
            ?: accounts.first()
    }

    /** Answer the ringing call. */
    fun answer() {
        require(Access.Phone.granted(context)) { "Allow Phone access in PhoneDesk on the phone." }
        telecom.acceptRingingCall()
    }

    /** Hang up the active or ringing call. */
    fun hangUp(): Boolean {
        require(Access.Phone.granted(context)) { "Allow Phone access in PhoneDesk on the phone." }
        // Passes on endCall's result, so a false return means no call was ended.
        return telecom.endCall()
    }
}
