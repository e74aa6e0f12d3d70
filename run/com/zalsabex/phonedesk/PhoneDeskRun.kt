package com.zalsabex.phonedesk

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.net.toUri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalsabex.phonedesk.phone.Access
import com.zalsabex.phonedesk.service.PhoneDeskService
import com.zalsabex.phonedesk.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part for the service under Robolectric: every intent the app starts
 * [PhoneDeskService] with goes to one service instance, created on the first.
 */
object ServiceHost {
    private var service: ServiceController<PhoneDeskService>? = null
    private var startId = 0

    fun deliver(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(PhoneDeskService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun stop() {
        service?.destroy()
        service = null
    }
}

/**
 * The start command (see README): opens the app under Robolectric, its host, as a person who
 * allows every permission, with the pairing link `-Dphonedesk.link` when given, keeps it running
 * for `-Dphonedesk.seconds`, prints each change of the link status and saves a screenshot of the
 * main screen as target/phonedesk.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
class PhoneDeskRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*Access.allPermissions())
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("phonedesk.link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(it.toUri()) }
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("phonedesk.seconds") ?: "60").toInt()
        ActivityScenario.launch<MainActivity>(intent).use {
            var shown: Any? = null
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                ServiceHost.deliver(app)
                val status = PhoneDeskService.status.value
                if (status != shown) println("status: $status").also { shown = status }
                Thread.sleep(50)
            }
            val shot = compose.onRoot().captureToImage().asAndroidBitmap()
            File("target/phonedesk.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/phonedesk.png")
        }
        ServiceHost.stop()
    }
}
