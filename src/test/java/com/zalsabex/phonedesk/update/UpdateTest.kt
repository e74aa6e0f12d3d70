/*
 * Runs the app's self-update from end to end. A local HTTPS UpdateServer serves a temp folder
 * holding a 4096-byte build and a latest.json feed. Updater.check reads the feed into
 * Updates.state and Updates.pending. Installing downloads the build, compares its SHA-256 with the
 * feed, and writes it into a PackageInstaller session. InstallerSession captures the written bytes
 * and lets the test play the installer's reply through the committed IntentSender. Its companion
 * fields, Updates.state and the server are shared or long-lived, so stop() clears them after each
 * test. The eventually helper waits for the steps that finish asynchronously.
 */
package com.zalsabex.phonedesk.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalsabex.phonedesk.app
import com.zalsabex.phonedesk.click
import com.zalsabex.phonedesk.eventually
import com.zalsabex.phonedesk.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import stubs.updates.UpdateServer

/**
 * The package installer's side of a session, played by the test: keeps what the app writes and the
 * receiver it commits with, and answers with a status as the system does (Robolectric's own shadow
 * answers with no status at all).
 */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Ignores the name, offset and length and hands out the one shared stream, so every session's
     * writes land in written.
     */
    @Implementation
    public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        // Only keeps the receiver and reports nothing, so the install stays in the Installing
        // state until answer is called.
        committed = statusReceiver
    }

    /**
     * Shared by every session and test; stop() resets both fields.
     */
    companion object {
        val written = ByteArrayOutputStream()
        var committed: IntentSender? = null

        /**
         * Throws NullPointerException if nothing has been committed yet, so call it only after a
         * commit has happened.
         */
        fun answer(status: Int) =
            committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }
}

/** Job 12: the self-update against the stand-in update server. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [InstallerSession::class])
class UpdateTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit makes a new instance for each test, so each test gets its own folder.
     */
    private val folder = Files.createTempDirectory("updates")
    /**
     * The byte values wrap past 127: index 127 gives 127, index 128 gives -128, and index 256
     * gives 0 again.
     */
    private val build = ByteArray(4096) { it.toByte() }
    private lateinit var server: UpdateServer

    @Before
    fun serve() {
        // Port 443 because the feed's URL gives no port, so HTTPS uses its default.
        server = UpdateServer(folder, 443)
        Files.createDirectories(folder.resolve("downloads/phonedesk/android"))
        Files.write(folder.resolve("downloads/phonedesk/android/phonedesk-10.apk"), build)
    }

    @After
    fun stop() {
        server.close()
        Updates.state.value = UpdateState.None
        InstallerSession.written.reset()
        InstallerSession.committed = null
    }

    /**
     * The URL always names phonedesk-10.apk, whatever the versionCode. By default the hash matches
     * the served build; passing another hash makes the download fail verification.
     */
    private fun feed(versionCode: Int, sha256: String = sha256(build)) = Files.writeString(
        folder.resolve("downloads/phonedesk/android/latest.json"),
        """{"versionCode":$versionCode,"versionName":"1.0.0","sha256":"$sha256","notes":"Faster pairing",
           "url":"https://updates.example/downloads/phonedesk/android/phonedesk-10.apk"}""",
    )

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun aNewerBuildIsShownAskedForVerifiedAndInstalled() {
        // Robolectric keeps install access across tests.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Version 10 is offered here, while version 9 is not in the next test.
        feed(10)
        runBlocking { Updater.check(compose.activity) }
        compose.onNodeWithText("Update 1.0.0 available").assertExists()
        compose.click("Update now")
        // The install attempt finds no install permission and stops to ask for it.
        eventually { Updates.state.value is UpdateState.NeedsPermission }
        compose.click("Allow")
        val settings = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Result code 0 is RESULT_CANCELED, yet the install goes on: the permission granted just
        // above decides, not the result code.
        shadowOf(compose.activity).receiveResult(settings, 0, null)
        eventually { InstallerSession.committed != null }
        // The bytes written to the session are exactly the bytes served.
        assertArrayEquals(build, InstallerSession.written.toByteArray())
        // The state stays Installing until the installer answers.
        assertTrue(Updates.state.value is UpdateState.Installing)
        InstallerSession.answer(PackageInstaller.STATUS_SUCCESS)
        // A success status brings the state back to None.
        eventually { Updates.state.value == UpdateState.None }
    }

    @Test
    fun onlyANewerBuildIsOfferedAndAFailedCheckChangesNothing() {
        feed(9)
        // Preset to show that check replaces an earlier offer rather than leaving it in place.
        val offered = UpdateState.Available(AppUpdate(10, "1.0.0", "u", "s", ""))
        Updates.state.value = offered
        runBlocking { Updater.check(app) }
        // A feed that is not newer clears the offer.
        assertEquals(UpdateState.None, Updates.state.value)
        // With the feed gone the server answers 404, and a failed check leaves the state as it
        // was.
        Files.delete(folder.resolve("downloads/phonedesk/android/latest.json"))
        Updates.state.value = offered
        runBlocking { Updater.check(app) }
        assertEquals(offered, Updates.state.value)
    }

    @Test
    fun aDamagedDownloadOrARefusedInstallFails() {
        // Install access is already granted, so no NeedsPermission step comes between check and
        // install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The hash of a single byte cannot match the 4096-byte build.
        feed(10, sha256 = sha256(byteArrayOf(1)))
        runBlocking {
            Updater.check(app)
            // pending is set by the check of a newer build, which makes the !! hold here.
            Updater.install(app, Updates.pending!!)
        }
        assertEquals("The download was damaged. Try again.", (Updates.state.value as UpdateState.Failed).reason)
        // Verification fails before any commit, so the installer is never asked.
        assertNull(InstallerSession.committed)

        // Version 11 is newer again and carries the correct hash, so this install reaches commit
        // before install returns.
        feed(11)
        runBlocking {
            Updater.check(app)
            Updater.install(app, Updates.pending!!)
        }
        // An aborted status from the installer turns into Failed with the general reason below.
        InstallerSession.answer(PackageInstaller.STATUS_FAILURE_ABORTED)
        eventually { Updates.state.value is UpdateState.Failed }
        assertEquals("The update didn't install. Try again.", (Updates.state.value as UpdateState.Failed).reason)
    }
}
