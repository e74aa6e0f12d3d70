/*
 * Drives MainActivity under Robolectric through the Compose rule and checks what it shows, the
 * toasts it raises, and the services and activities it starts. Each test changes a state or
 * performs input, then asserts on nodes found by their text. The tests share two things that
 * outlive a test: the global Updates.state and the system property phonedesk.scan. reset() puts
 * both back after every test, so no test depends on the order the tests run in.
 */
package com.zalsabex.phonedesk.ui

import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalsabex.phonedesk.PhoneDeskApp
import com.zalsabex.phonedesk.app
import com.zalsabex.phonedesk.click
import com.zalsabex.phonedesk.phone.Access
import com.zalsabex.phonedesk.update.AppUpdate
import com.zalsabex.phonedesk.update.UpdateState
import com.zalsabex.phonedesk.update.Updates
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test, so every test starts at the activity's
     * first open; the setup test depends on this to find the permission request already made.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun reset() {
        // showsTheUpdateInEachState leaves this at Failed; without the reset, that value would
        // carry into whichever test runs next.
        Updates.state.value = UpdateState.None
        // The scan test needs the property unset at its start for the scanner to fail, so a value
        // it sets must not remain for a later run in the same JVM.
        System.clearProperty("phonedesk.scan")
    }

    @Test
    fun opensNotPairedWithThePairingChoices() {
        compose.onNodeWithText("Not paired").assertExists()
        compose.onNodeWithText("Scan QR code").assertExists()
        compose.onNodeWithText("Enter code").assertExists()
        val nm = compose.activity.getSystemService(NotificationManager::class.java)
        // Checks that the connection channel already exists once the activity has opened.
        assertNotNull(nm.getNotificationChannel(PhoneDeskApp.CHANNEL_CONNECTION))
    }

    @Test
    fun showsTheUpdateInEachState() {
        val update = AppUpdate(10, "1.0.0", "https://updates.example/a.apk", "00", "Faster pairing")
        // The screen follows Updates.state directly, so each assignment below swaps the state with
        // no network involved; Failed shows whatever reason string it is given.
        Updates.state.value = UpdateState.Available(update)
        compose.onNodeWithText("Update 1.0.0 available").assertExists()
        compose.onNodeWithText("Faster pairing").assertExists()
        compose.onNodeWithText("Update now").assertExists()
        Updates.state.value = UpdateState.NeedsPermission(update)
        compose.onNodeWithText("Allow").assertExists()
        Updates.state.value = UpdateState.Installing(update)
        compose.onNodeWithText("Installing the update…").assertExists()
        Updates.state.value = UpdateState.Failed(update, "The download was damaged. Try again.")
        compose.onNodeWithText("The download was damaged. Try again.").assertExists()
        compose.onNodeWithText("Try again").assertExists()
    }

    @Test
    fun enterCodeWithABadAddressOrCodeShowsTheErrorAndStartsNothing() {
        compose.click("Enter code")
        compose.onNodeWithText("PC address").performTextInput("192.168.1.20")
        // Five digits, one short of the six the message asks for, so the pairing is refused even
        // though the address is well formed.
        compose.onNodeWithText("Pairing code").performTextInput("12345")
        compose.click("Pair")
        compose.onNodeWithText("Check the address and the 6-digit code.").assertExists()
        // No service was started by the refused pairing.
        assertNull(shadowOf(app).nextStartedService)
        compose.click("Cancel")
        compose.onNodeWithText("Scan QR code").assertExists()
    }

    @Test
    fun scanShowsWhyNothingWasPaired() {
        compose.click("Scan QR code")
        // Runs the work posted to the main looper so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // With phonedesk.scan unset, the scanner fails, and the activity reports
        // scanner_unavailable.
        assertEquals(app.getString(com.zalsabex.phonedesk.R.string.scanner_unavailable), ShadowToast.getTextOfLatestToast())
        // Well-formed scanned text that is not a pairing link should give not_a_pairing_code
        // instead.
        System.setProperty("phonedesk.scan", "https://example.com/")
        compose.click("Scan QR code")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(com.zalsabex.phonedesk.R.string.not_a_pairing_code), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun setupWalksTheMissingStepsAndTheListFollows() {
        val activity = shadowOf(compose.activity)
        // The first open asks for every permission; the user allows them.
        val asked = activity.lastRequestedPermission
        // The first open requests the whole of Access.allPermissions() in one request.
        assertArrayEquals(Access.allPermissions(), asked.requestedPermissions)
        shadowOf(app).grantPermissions(*Access.allPermissions())
        // Zeros equal PackageManager.PERMISSION_GRANTED, so every requested permission is reported
        // as granted, matching the grant made just above.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size))
        // Once the permissions are granted, the activity asks next for the battery optimisation
        // exemption.
        val battery = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // Result code 0 is RESULT_CANCELED, and the exemption is still missing, so the activity
        // moves on to the overlay request.
        activity.receiveResult(battery, 0, null)
        val overlay = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        activity.receiveResult(overlay, 0, null)
        // Both steps were skipped, so the screen offers to finish setup.
        compose.onNodeWithText("Finish setup").assertExists()

        // Finish setup walks only what is still missing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The battery exemption is now held, so only the overlay step should be started.
        compose.click("Finish setup")
        val again = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, again.action)
        // Set before the result is delivered, so that overlays are allowed when the result comes
        // back.
        ShadowSettings.setCanDrawOverlays(true)
        activity.receiveResult(again, 0, null)
        // Nothing is missing any more, so neither the setup prompt nor a "Not allowed" mark
        // remains.
        compose.onNodeWithText("Finish setup").assertDoesNotExist()
        compose.onNodeWithText("Not allowed").assertDoesNotExist()
    }
}
