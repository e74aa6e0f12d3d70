/*
 * Runs the phone-to-PC link as a foreground service whose coroutines all live on one scope shared
 * with Bridge and PcConnection. Callers use the companion helpers, which pack an action and extras
 * into a start intent, and onStartCommand routes each action to the connection or the bridge.
 * onCreate wires the connection's callbacks into the bridge, then mirrors each link status into
 * the shared status flow and the ongoing notification while timed loops push status and check for
 * updates. connectionRef records whether a live connection exists, which decides whether
 * syncStatusFromStore may write status.
 */
package com.zalsabex.phonedesk.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.zalsabex.phonedesk.PhoneDeskApp
import com.zalsabex.phonedesk.R
import com.zalsabex.phonedesk.data.PairingOffer
import com.zalsabex.phonedesk.data.PairingStore
import com.zalsabex.phonedesk.net.LinkStatus
import com.zalsabex.phonedesk.net.PcConnection
import com.zalsabex.phonedesk.ui.MainActivity
import com.zalsabex.phonedesk.update.UpdateState
import com.zalsabex.phonedesk.update.Updater
import com.zalsabex.phonedesk.update.Updates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Foreground service that keeps the phone linked to the PC. Pairing requests arrive as start
 * intents. [status] mirrors the connection for the UI.
 */
class PhoneDeskService : Service() {

    /**
     * SupervisorJob means a failure in one launched child does not cancel its sibling loops;
     * onDestroy cancels them all at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var connection: PcConnection
    private lateinit var bridge: Bridge
    /**
     * Kept so onDestroy can unregister the same callback object that onCreate registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        val store = PairingStore(this)
        // Built before the connection because the connection's callbacks call into it; those
        // lambdas read the bridge field when they run.
        bridge = Bridge(this, scope)
        connection = PcConnection(
            context = this,
            store = store,
            scope = scope,
            onConnected = {
                bridge.onConnected()
            },
            onMessage = { bridge.handle(it) },
        )
        // Each object needs the other, so this back-reference is set after construction and before
        // either one is started.
        bridge.connection = connection
        connectionRef = connection
        // The connected-device service type only exists from API 29 (Q); older versions pass 0.
        val connectedType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        // Android requires a service started with startForegroundService, as the companion's start
        // does, to call startForeground soon after; the first notification uses the connection's
        // current status.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(connection.status.value), connectedType)
        bridge.start()
        connection.start()

        scope.launch {
            // Each emission updates the companion flow for the UI and reposts the notification
            // under the same id, replacing it rather than adding another.
            connection.status.collect { linkStatus ->
                _status.value = linkStatus
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, notification(linkStatus))
            }
        }
        // Every minute, push this phone's status to the PC while connected.
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first push happens a minute after start, and ticks
                // while not connected are skipped.
                delay(60_000)
                if (connection.status.value is LinkStatus.Connected) bridge.pushStatus()
            }
        }
        // Auto-update: 30s after start and then every 6h, check for a newer build and install it
        // unless a call is in progress.
        scope.launch {
            delay(30_000)
            while (isActive) {
                Updater.check(this@PhoneDeskService)
                // The state is read after check returns, so install runs only when that state is
                // Available and no call is in progress; otherwise the next try is six hours later.
                val ready = Updates.state.value
                if (ready is UpdateState.Available && !inCall()) Updater.install(this@PhoneDeskService, ready.update)
                // 6 * 60 * 60_000L = 21,600,000 ms, six hours; the L suffix keeps the product a
                // Long.
                delay(6 * 60 * 60_000L)
            }
        }
        // Whenever the default network (re)appears, nudge the connection so it can reconnect.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Runs on a ConnectivityManager callback thread, not on the service scope.
                connection.nudge()
            }
        }
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    // One action per start command; unknown/absent actions leave the current connection untouched.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system recreates this sticky service, so no branch matches.
        when (intent?.action) {
            // A missing extra becomes an empty string; if parse returns null, pair is not called.
            ACTION_PAIR -> PairingOffer.parse(intent.getStringExtra(EXTRA_OFFER).orEmpty())?.let {
                connection.pair(it)
            }
            ACTION_PAIR_MANUAL -> PairingOffer.manual(
                intent.getStringExtra(EXTRA_ADDRESS).orEmpty(),
                intent.getStringExtra(EXTRA_CODE).orEmpty(),
            )?.let { connection.pair(it) }
            // Without a name extra nothing happens; the request runs on the service scope, not on
            // the thread calling onStartCommand.
            ACTION_PAIR_BLUETOOTH -> intent.getStringExtra(EXTRA_NAME)?.let { name ->
                scope.launch { bridge.requestBluetoothPair(name) }
            }
            ACTION_RECONNECT -> connection.nudge()
            ACTION_UNPAIR -> connection.unpair()
        }
        // START_STICKY asks the system to recreate the service after it is killed, redelivering no
        // intent.
        return START_STICKY
    }

    /**
     * Binding is refused; clients talk to the service through start intents and the status flow.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The callback is unregistered and the bridge and connection stopped before the scope is
        // cancelled; clearing connectionRef lets syncStatusFromStore write status again.
        networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        bridge.stop()
        connection.stop()
        scope.cancel()
        connectionRef = null
        super.onDestroy()
    }

    /** True while the audio mode shows a phone call or a VoIP communication in progress. */
    private fun inCall(): Boolean =
        getSystemService(AudioManager::class.java).let {
            it.mode == AudioManager.MODE_IN_CALL ||
                it.mode == AudioManager.MODE_IN_COMMUNICATION
        }

    private fun notification(linkStatus: LinkStatus): Notification {
        // The when is exhaustive over the four LinkStatus cases, so there is no else branch.
        val text = when (linkStatus) {
            is LinkStatus.Connected -> getString(R.string.status_connected, linkStatus.pcName)
            is LinkStatus.Connecting -> getString(R.string.status_connecting, linkStatus.pcName)
            LinkStatus.NotPaired -> getString(R.string.status_not_paired)
            is LinkStatus.PairingNeeded -> getString(R.string.status_pair_again)
        }
        // Request code 0 and an identical intent each time yield the same PendingIntent;
        // FLAG_IMMUTABLE is required from API 31.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, PhoneDeskApp.CHANNEL_CONNECTION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setColor(getColor(R.color.brand_orange))
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 1

        private const val ACTION_PAIR = "pair"
        private const val ACTION_PAIR_MANUAL = "pairManual"
        private const val ACTION_PAIR_BLUETOOTH = "pairBluetooth"
        private const val ACTION_RECONNECT = "reconnect"
        private const val ACTION_UNPAIR = "unpair"
        private const val EXTRA_OFFER = "offer"
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_CODE = "code"
        private const val EXTRA_NAME = "name"

        /**
         * Held in the companion so the UI can collect it while no service runs; it reads NotPaired
         * until onCreate's collector or syncStatusFromStore writes.
         */
        private val _status = MutableStateFlow<LinkStatus>(LinkStatus.NotPaired)
        val status: StateFlow<LinkStatus> = _status

        // The running service's connection; null when the service isn't running.
        @Volatile
        private var connectionRef: PcConnection? = null

        /** Starts the service (if needed) with [action], letting [extras] fill in the intent. */
        fun start(context: Context, action: String? = null, extras: Intent.() -> Unit = {}) {
            // A null action is allowed; onStartCommand matches nothing, so the call only makes
            // sure the service is running.
            val intent = Intent(context, PhoneDeskService::class.java).setAction(action)
            intent.extras()
            ContextCompat.startForegroundService(context, intent)
        }

        fun pair(context: Context, qrText: String) = start(context, ACTION_PAIR) {
            putExtra(EXTRA_OFFER, qrText)
        }

        fun pairManually(context: Context, address: String, code: String) = start(context, ACTION_PAIR_MANUAL) {
            putExtra(EXTRA_ADDRESS, address)
            putExtra(EXTRA_CODE, code)
        }

        fun unpair(context: Context) = start(context, ACTION_UNPAIR)

        fun reconnect(context: Context) = start(context, ACTION_RECONNECT)

        /** Requests Bluetooth pairing with the PC, identifying this phone as [phoneName]. */
        fun pairBluetooth(context: Context, phoneName: String) = start(context, ACTION_PAIR_BLUETOOTH) {
            putExtra(EXTRA_NAME, phoneName)
        }

        /** When the service isn't running, sets [status] from the stored pairing: Connecting if a PC
         *  is paired, otherwise NotPaired. No-op while the service is live. */
        fun syncStatusFromStore(context: Context) {
            // A non-null reference means a live connection is already publishing its own status.
            if (connectionRef != null) return
            // For example, a stored pairing whose pcName is "Desk" gives Connecting("Desk"); no
            // stored pairing gives NotPaired.
            _status.value = PairingStore(context).paired
                ?.let { LinkStatus.Connecting(it.pcName) }
                ?: LinkStatus.NotPaired
        }
    }
}
