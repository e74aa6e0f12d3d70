package com.zalsabex.phonedesk.ui

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalsabex.phonedesk.PhoneDeskApp
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensNotPairedWithThePairingChoices() {
        compose.onNodeWithText("Not paired").assertExists()
        compose.onNodeWithText("Scan QR code").assertExists()
        compose.onNodeWithText("Enter code").assertExists()
        val nm = compose.activity.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(PhoneDeskApp.CHANNEL_CONNECTION))
    }
}
