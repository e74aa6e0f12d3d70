/*
 * Turns PackageInstaller status broadcasts into changes of Updates.state: a pending user action
 * opens the system confirmation screen, success resets the state to None, and any other status is
 * logged and published as Failed with Updates.pending, or ignored when nothing is pending.
 */
package com.zalsabex.phonedesk.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class UpdateResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it takes the failure branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )

        when (status) {
            // OS wants consent: launch the system dialog.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                runCatching {
                    // NEW_TASK is required when starting an activity from a receiver's context; a
                    // launch error is swallowed and leaves the state unchanged.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Updates.state.value = UpdateState.None
            else -> {
                val update = Updates.pending ?: return
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w("Updater", "install status $status: $message")
                Updates.state.value = UpdateState.Failed(
                    update,
                    "The update didn't install. Try again.",
                )
            }
        }
    }
}
