/*
 * Creates the quiet, badge-free connection notification channel at process start; re-creating an
 * existing channel id does not duplicate it, so repeating this on every launch is harmless.
 */
package com.zalsabex.phonedesk

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Application object that creates the connection notification channel. */
class PhoneDeskApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_CONNECTION, getString(R.string.channel_connection),
                NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            }
        )
    }

    companion object {
        const val CHANNEL_CONNECTION = "connection"
    }
}
