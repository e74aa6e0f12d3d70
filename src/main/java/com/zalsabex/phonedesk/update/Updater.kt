package com.zalsabex.phonedesk.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.zalsabex.phonedesk.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-update: reads the update manifest and installs a newer build through
 * the system PackageInstaller.
 */
object Updater {
  const val ENABLED = true
  private const val TAG = "Updater"

  /**
   * Fetches the update manifest and publishes the result; a failure is only
   * logged and leaves the state untouched.
   */
  suspend fun check(
    context: Context,
  ) = withContext(Dispatchers.IO) {
    try {
      val json = JSONObject(String(fetch(BuildConfig.UPDATE_FEED), Charsets.UTF_8))
      val update = AppUpdate(
        versionCode = json.getInt("versionCode"),
        versionName = json.getString("versionName"),
        url = json.getString("url"),
        sha256 = json.getString("sha256"),
        notes = json.optString("notes"),
      )
      // Offer only a versionCode above this build's and leave an update already in play
      // untouched; anything else reports None.
      if (update.versionCode > BuildConfig.VERSION_CODE) {
        if (Updates.pending?.versionCode != update.versionCode) {
          Updates.state.value = UpdateState.Available(update)
        }
      } else {
        Updates.state.value = UpdateState.None
      }
      Unit
    } catch (err: Exception) {
      Log.i(TAG, "update check failed: ${err.message}")
    }
  }

  /**
   * Download → verify → stage. A hash mismatch aborts before anything is
   * handed to the OS.
   */
  suspend fun install(
    context: Context,
    update: AppUpdate,
  ): Unit = withContext(Dispatchers.IO) {
    // Without install access nothing is downloaded; the state keeps the update so the flow can
    // resume once access is granted.
    if (!context.packageManager.canRequestPackageInstalls()) {
      // Keep the update at hand until install access is granted.
      Updates.state.value = UpdateState.NeedsPermission(update)
      return@withContext
    }
    Updates.state.value = UpdateState.Installing(update)
    try {
      // The file name carries the versionCode, so builds for different versions never share one
      // cache file.
      val apk = File(context.cacheDir, "update-${update.versionCode}.apk")
      apk.writeBytes(fetch(update.url))
      val hash = MessageDigest.getInstance("SHA-256")
        .digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
      // The hex digest is lowercase, while the manifest hash is compared ignoring case; a mismatch
      // throws IllegalStateException, which the catch below turns into Failed with this message.
      check(hash.equals(update.sha256, ignoreCase = true)) {
        "The download was damaged. Try again."
      }

      val installer = context.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL,
      )
      // Restricts the session to this app's own package name, so it can only update this app.
      params.setAppPackageName(context.packageName)
      // Ask the OS to install without user confirmation where it allows that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        @Suppress("ACTION_REQUIRE_USER_ACTION")
        params.setRequireUserAction(
          PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
        )
      }
      // The session must be committed or abandoned: it is abandoned if writing fails.
      val sessionId = installer.createSession(params)
      installer.openSession(sessionId).use { session ->
        try {
          session.openWrite("phonedesk.apk", 0, apk.length()).use { out ->
            apk.inputStream().use { input -> input.copyTo(out) }
            // Flushes the written bytes to disk before commit, so the installer sees the whole
            // file.
            session.fsync(out)
          }
        } catch (err: Exception) {
          // The catch below reports Failed; the staged data goes with the session.
          session.abandon()
          throw err
        }
        // From Android 12 a PendingIntent needs an explicit mutability flag; mutable lets the
        // system add the install result extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
          (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        session.commit(
          PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(context, UpdateResultReceiver::class.java),
            flags,
          ).intentSender,
        )
      }
      // Commit only hands the session to the OS, so the cached copy can go; the result arrives at
      // UpdateResultReceiver.
      apk.delete()
    } catch (err: Exception) {
      Log.w(TAG, "update failed: ${err.message}")
      Updates.state.value = UpdateState.Failed(
        update,
        err.message ?: "The update didn't install. Try again.",
      )
    }
  }

  private fun fetch(url: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 60_000
    try {
      // Any status other than 200, including redirects, throws here and reaches the caller's
      // catch.
      check(connection.responseCode == HttpURLConnection.HTTP_OK) {
        "Update server answered ${connection.responseCode}."
      }
      // The whole body is held in memory, so the update size is bounded by heap.
      return connection.inputStream.use { it.readBytes() }
    } finally {
      // Runs on both success and failure, so the connection is always released.
      connection.disconnect()
    }
  }
}
