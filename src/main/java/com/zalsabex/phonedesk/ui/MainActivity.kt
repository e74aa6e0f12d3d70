package com.zalsabex.phonedesk.ui

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.zalsabex.phonedesk.R
import com.zalsabex.phonedesk.data.PairingOffer
import com.zalsabex.phonedesk.data.PairingStore
import com.zalsabex.phonedesk.net.LinkStatus
import com.zalsabex.phonedesk.phone.Access
import com.zalsabex.phonedesk.phone.PcBluetooth
import com.zalsabex.phonedesk.phone.isIgnoringBatteryOptimizations
import com.zalsabex.phonedesk.service.PhoneDeskService
import com.zalsabex.phonedesk.update.Updater
import com.zalsabex.phonedesk.update.Updates
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private enum class Step { Permissions, Battery, Overlay, Bluetooth }

    /** The setup steps not yet walked this time, in order. Empty means the user is past them. */
    private val setup = ArrayDeque<Step>()

    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Reconnects only when a pairing is stored, whatever the user granted or denied.
            if (PairingStore(this).paired != null) PhoneDeskService.reconnect(this)
            afterStep()
        }

    /** Battery and overlay report back as an activity result, not a permission grant. */
    private val systemScreen =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { afterStep() }

    /** Discoverable is granted only if the user does not tap Cancel, which surfaces as the result code. */
    private val askDiscoverable =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_CANCELED) {
                PcBluetooth.phoneName(this)?.let { PhoneDeskService.pairBluetooth(this, it) }
            }
            afterStep()
        }

    /**
     * Coming back from the settings screen retries the install whether or not installs were
     * allowed. Without a pending update nothing happens.
     */
    val allowInstalls =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { installUpdate() }

    /** Bumped on every resume and after each step so the screen re-reads the live state. */
    var refresh by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        PhoneDeskService.syncStatusFromStore(this)
        if (PairingStore(this).paired != null) PhoneDeskService.start(this)
        handlePairingLink(intent)

        // Walked once, on the first open.
        val prefs = getSharedPreferences("setup", MODE_PRIVATE)
        // A null saved state keeps a recreated activity from starting the walk again. The flag is
        // written before the walk starts, so leaving partway never repeats it.
        if (savedInstanceState == null && !prefs.getBoolean(ASKED_ON_FIRST_OPEN, false)) {
            prefs.edit().putBoolean(ASKED_ON_FIRST_OPEN, true).apply()
            startSetup()
        }

        setContent {
            val connected = PhoneDeskService.status.collectAsState().value is LinkStatus.Connected

            // Check for an update once the screen is up.
            LaunchedEffect(Unit) { Updater.check(this@MainActivity) }

            // Walked once, the first time a PC connects.
            LaunchedEffect(connected) {
                if (connected && !prefs.getBoolean(ASKED_AFTER_PAIRING, false)) {
                    // Short pause before the prompts start.
                    delay(1500)
                    // The flag is set only after the pause. If the link drops during the pause,
                    // the effect restarts and cancels it, so the walk waits for the next
                    // connection.
                    prefs.edit().putBoolean(ASKED_AFTER_PAIRING, true).apply()
                    startSetup()
                }
            }
            PhoneDeskTheme {
                MainScreen(
                    refresh = refresh,
                    onScan = ::scan,
                    onPairManually = ::pairManually,
                    onSetup = ::startSetup,
                    onPairBluetooth = {
                        setup.clear()
                        runStep(Step.Bluetooth)
                    },
                    onInstallUpdate = ::installUpdate,
                    onAllowInstalls = {
                        runCatching {
                            allowInstalls.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    "package:$packageName".toUri(),
                                ),
                            )
                        }
                    },
                    onReconnect = { PhoneDeskService.reconnect(this@MainActivity) },
                    onUnpair = {
                        prefs.edit().remove(ASKED_AFTER_PAIRING).apply()
                        PhoneDeskService.unpair(this@MainActivity)
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a system screen passes through here, so the screen re-reads grants the
        // user changed there.
        refresh++
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePairingLink(intent)
    }

    /** Installs the pending update, if there is one. */
    fun installUpdate() {
        val update = Updates.pending ?: return
        lifecycleScope.launch {
            Updater.install(this@MainActivity, update)
        }
    }

    /** Queues every step still needed, in the order it is asked for, and runs the first. */
    fun startSetup() {
        setup.clear()
        // Each step is checked once here, when the queue is built, and not again just before it
        // opens.
        setup.addAll(Step.entries.filter(::needed))
        afterStep()
    }

    /** Bumps the refresh counter and runs the next queued step, if any. */
    private fun afterStep() {
        refresh++
        setup.removeFirstOrNull()?.let(::runStep)
    }

    /** Whether [step] still has anything left to ask, checked against the live state. */
    private fun needed(step: Step): Boolean = when (step) {
        Step.Permissions -> Access.missing(this).isNotEmpty()
        Step.Battery -> !isIgnoringBatteryOptimizations()
        Step.Overlay -> !Settings.canDrawOverlays(this)
        // Only offered while a PC is connected, so on first open it usually drops out of the
        // queue.
        Step.Bluetooth -> PcBluetooth.available(this) &&
            PhoneDeskService.status.value is LinkStatus.Connected &&
            !PcBluetooth.isPaired(this)
    }

    /**
     * Opens the screen for one step. If it cannot open, the next step runs straight away.
     */
    private fun runStep(step: Step) {
        // Any failure while opening a step, including the check below, is caught and moves on to
        // the next queued step, so one missing settings screen never stalls the walk.
        runCatching {
            when (step) {
                Step.Permissions -> askPermissions.launch(Access.allPermissions())

                Step.Battery -> systemScreen.launch(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:$packageName".toUri()),
                )

                Step.Overlay -> systemScreen.launch(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:$packageName".toUri()),
                )

                Step.Bluetooth -> {
                    // Discoverability needs the Bluetooth access granted.
                    check(Access.Bluetooth.granted(this))
                    askDiscoverable.launch(
                        Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                            .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120),
                    )
                }
            }
        }.onFailure { afterStep() }
    }

    /** Pairs from a link the app was opened with. */
    private fun handlePairingLink(intent: Intent?) {
        val offer = intent?.data?.toString()
        // A link that does not parse as a pairing offer is ignored. The full link text goes to the
        // service.
        if (offer != null && PairingOffer.parse(offer) != null) {
            PhoneDeskService.pair(this, offer)
        }
    }

    /** Scans a pairing QR code with the Google code scanner. */
    fun scan() {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(this, options).startScan()
            .addOnSuccessListener { barcode ->
                val value = barcode.rawValue.orEmpty()
                if (PairingOffer.parse(value) != null) PhoneDeskService.pair(this, value)
                else toast(R.string.not_a_pairing_code)
            }
            .addOnFailureListener { toast(R.string.scanner_unavailable) }
    }

    /** Pairs with an address and code typed in; false if they do not form a valid offer. */
    fun pairManually(address: String, code: String): Boolean {
        // The typed values are checked before the service is asked to pair.
        if (PairingOffer.manual(address, code) == null) return false
        PhoneDeskService.pairManually(this, address, code)
        return true
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        /** The one-time first-open walkthrough. */
        const val ASKED_ON_FIRST_OPEN = "askedOnFirstOpen"

        /** Set once setup has been walked after a PC connected, so it never comes up twice. */
        const val ASKED_AFTER_PAIRING = "askedAfterPairing"
    }
}
