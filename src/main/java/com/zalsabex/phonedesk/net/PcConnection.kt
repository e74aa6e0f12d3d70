package com.zalsabex.phonedesk.net

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.zalsabex.phonedesk.data.PairedPc
import com.zalsabex.phonedesk.data.PairingOffer
import com.zalsabex.phonedesk.data.PairingStore
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Maintains the one and only link to the paired PC.
 *
 * The whole trust story lives here:
 *  - A fresh offer from a QR scan is tried FIRST, against exactly the host list
 *    and certificate fingerprint it delivered.
 *  - After that, a stored device key reconnects without any prompt.
 *  - Hosts only change when the PC's fingerprint still matches.
 *
 * Status flips to [LinkStatus.PairingNeeded] only after a definite
 * rejection, never because of a transient network error.
 */
class PcConnection(
    private val context: Context,
    private val store: PairingStore,
    private val scope: CoroutineScope,
    private val onConnected: suspend () -> Unit,
    private val onMessage: suspend (JSONObject) -> Unit,
) {
    private val _status = MutableStateFlow<LinkStatus>(
        store.paired?.let { LinkStatus.Connecting(it.pcName) } ?: LinkStatus.NotPaired
    )
    val status: StateFlow<LinkStatus> = _status

    @Volatile private var socket: SSLSocket? = null
    @Volatile private var writer: BufferedWriter? = null
    private val writeLock = Mutex()

    @Volatile private var pendingOffer: PairingOffer? = null
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null

    fun start() {
        // Calling start repeatedly while running does not launch a second loop.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) { runLoop() }
    }

    fun stop() {
        job?.cancel()
        closeSocket()
    }

    /** Called when a QR code is scanned. */
    fun pair(offer: PairingOffer) {
        pendingOffer = offer
        _status.value = LinkStatus.Connecting(offer.pcName)
        // Closing the socket makes a running session's readLine throw, so the loop restarts and
        // picks up the new offer.
        closeSocket()
        // The channel is conflated, so this never blocks, and repeated wakes before the loop reads
        // collapse into one.
        wake.trySend(Unit)
    }

    fun unpair() {
        pendingOffer = null
        store.paired = null
        _status.value = LinkStatus.NotPaired
        closeSocket()
    }

    /** Something to retry for, like a manual "give it another go". */
    fun nudge() {
        wake.trySend(Unit)
    }

    /** Send one protocol message. Returns false if the PC isn't connected. */
    suspend fun send(message: JSONObject): Boolean = withContext(Dispatchers.IO) {
        // The lock keeps each message's text and newline together when several coroutines send at
        // once.
        writeLock.withLock {
            // A null writer means there is no session, or one is still handshaking.
            val out = writer ?: return@withLock false
            try {
                out.write(message.toString())
                out.write("\n")
                out.flush()
                true
            } catch (e: Exception) {
                Log.w(TAG, "send failed: ${e.message}")
                closeSocket()
                false
            }
        }
    }

    private suspend fun runLoop() {
        var backoff = 2_000L
        while (scope.isActive) {
            val offer = pendingOffer
            val pc = store.paired

            if (offer == null && pc == null) {
                _status.value = LinkStatus.NotPaired
                wake.receive()
                continue
            }

            val name = offer?.pcName ?: pc!!.pcName
            // After a rejection the PairingNeeded message stays visible on later rounds. Only a
            // fresh offer replaces it with Connecting.
            if (_status.value !is LinkStatus.PairingNeeded || offer != null) {
                _status.value = LinkStatus.Connecting(name)
            }

            try {
                val connected = connect(offer, pc)
                if (connected != null) {
                    backoff = 2_000L
                    session(connected, offer, pc)
                    // This is reset again after a session ends, so a drop after a good link
                    // retries after 2 s rather than the old delay.
                    backoff = 2_000L
                }
            } catch (e: PairingRejected) {
                Log.w(TAG, "rejected: ${e.message}")
                // Only the credential that was actually tried is dropped. A rejected offer leaves
                // the stored pairing untouched, and a rejected stored key is forgotten.
                if (offer != null) pendingOffer = null else store.paired = null
                _status.value = LinkStatus.PairingNeeded(e.message ?: "Pair again.")
                wake.receive()
                continue
            } catch (e: Exception) {
                Log.w(TAG, "connection ended: ${e.message}")
            } finally {
                closeSocket()
            }

            // Wait before retrying, but wake early for a new pairing or a
            // manual nudge.
            withTimeoutOrNull(backoff) { wake.receive() }
            // Retry delays run 2 s, 4 s, 8 s, 16 s, then stay capped at 30 s.
            backoff = (backoff * 2).coerceAtMost(30_000L)
        }
    }

    /** Returns a live TLS socket, or null if the PC was not found this round. */
    private fun connect(offer: PairingOffer?, pc: PairedPc?): Connected? {
        val fingerprint = offer?.fingerprint ?: pc?.fingerprint
        val port = offer?.port ?: pc!!.port
        val hosts = offer?.hosts ?: pc!!.hosts

        // 1. Try the hosts we already know.
        for (host in hosts) {
            tryConnect(host, port, fingerprint)?.let { return it }
        }

        // 2. The address probably changed. Ask the local network, but only trust
        //    it if the certificate behind it matches what we paired with.
        val pcId = offer?.pcId?.takeIf { it.isNotEmpty() } ?: pc?.pcId ?: return null
        val found = discover(pcId) ?: return null
        return tryConnect(found.first, found.second, fingerprint)
    }

    private fun tryConnect(host: String, port: Int, expectedFingerprint: String?): Connected? {
        val sock = Socket()
        var tls: SSLSocket? = null
        return try {
            val trust = PinnedTrustManager(expectedFingerprint)
            val ctx = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(trust), null)
            }
            sock.connect(InetSocketAddress(host, port), 4_000)
            tls = ctx.socketFactory.createSocket(sock, host, port, true) as SSLSocket
            // If no line arrives for 75 s, readLine throws and the session ends, followed by a
            // reconnect.
            tls.soTimeout = 75_000
            // The whole trust decision has to happen here, before a byte of our
            // app protocol goes over the wire.
            tls.startHandshake()
            // seen is set only after checkServerTrusted passed, so a non-null value means the pin
            // matched during this handshake.
            Connected(tls, host, port, trust.seen ?: error("No certificate"))
        } catch (e: Exception) {
            Log.i(TAG, "no PC at $host:$port (${e.message})")
            // A failed attempt releases its socket. Closing the TLS socket closes the plain one.
            runCatching { (tls ?: sock).close() }
            null
        }
    }

    private fun session(connected: Connected, offer: PairingOffer?, pc: PairedPc?) {
        val s = connected.socket
        socket = s
        // A QR code scanned (or an unpair) while this attempt connected found no socket to close;
        // the attempt ends here so the loop takes up the change at once.
        if (pendingOffer !== offer) error("The pairing changed while connecting")
        val reader = BufferedReader(s.getInputStream().reader())
        val out = BufferedWriter(s.getOutputStream().writer())

        val hello = JSONObject().put("type", "hello")
            .put("protocol", 1)
            .put("deviceId", store.deviceId)
            .put("deviceName", store.deviceName)
            .put("appVersion", "0.1.0")
        if (offer != null) hello.put("pairCode", offer.code) else hello.put("deviceKey", pc!!.deviceKey)
        out.write(hello.toString()); out.write("\n"); out.flush()

        // The first line after hello must be the reply. Anything other than welcome or error ends
        // this attempt without dropping the pairing.
        val reply = JSONObject(reader.readLine() ?: error("PC closed the connection"))
        when (reply.optString("type")) {
            "welcome" -> Unit
            "error" -> throw PairingRejected(
                reply.optString("message", "The PC refused this phone. Pair again.")
            )
            else -> error("Unexpected reply ${reply.optString("type")}")
        }

        val name = offer?.pcName ?: pc?.pcName ?: "PC"
        val confirmedName = reply.optString("pcName", name)

        if (offer != null) {
            // This is the moment of trust. Everything from here on is bound to it.
            store.paired = PairedPc(
                pcId = reply.optString("pcId", offer.pcId),
                pcName = confirmedName,
                hosts = listOf(connected.host) + offer.hosts.filter { it != connected.host },
                port = connected.port,
                fingerprint = connected.fingerprint,
                deviceKey = reply.getString("deviceKey"),
            )
            pendingOffer = null
        } else {
            store.rememberHost(connected.host, connected.port)
        }

        // The writer is published only after welcome, so send returns false during the handshake.
        writer = out
        _status.value = LinkStatus.Connected(confirmedName)
        Log.i(TAG, "connected to $confirmedName at ${connected.host}:${connected.port}")
        // Callbacks run in their own coroutines so the read loop never waits on them.
        scope.launch { onConnected() }

        while (true) {
            val line = reader.readLine() ?: error("PC closed the connection")
            if (line.isBlank()) continue
            // Lines that are not valid JSON are skipped without ending the session.
            val msg = runCatching { JSONObject(line) }.getOrNull() ?: continue
            scope.launch { onMessage(msg) }
        }
    }

    /** Ask the local network where this PC lives now. */
    private fun discover(pcId: String): Pair<String, Int>? {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // The non-reference-counted lock is released by the single release in finally.
        val lock = wifi?.createMulticastLock("phonedesk-discovery")?.apply {
            setReferenceCounted(false); acquire()
        }
        return try {
            DatagramSocket().use { udp ->
                udp.broadcast = true
                udp.soTimeout = 1_500
                val query = "MHSPD-DISCOVER $pcId".toByteArray()
                // Broadcast the query up to twice, waiting for a reply after each.
                repeat(2) {
                    udp.send(
                        DatagramPacket(
                            query, query.size,
                            InetAddress.getByName(System.getProperty("phonedesk.discovery", "255.255.255.255")),
                            DISCOVERY_PORT,
                        )
                    )
                    try {
                        val buf = ByteArray(256)
                        val reply = DatagramPacket(buf, buf.size)
                        udp.receive(reply)
                        val parts = String(reply.data, 0, reply.length).trim().split(' ')
                        // MHSPD-HERE <pcId> <port>
                        if (parts.size == 3 && parts[0] == "MHSPD-HERE" && parts[1] == pcId) {
                            // The host comes from the packet's source address, not the payload.
                            // The certificate pin still decides whether it is accepted.
                            val host = reply.address.hostAddress ?: return null
                            Log.i(TAG, "found PC at $host:${parts[2]}")
                            // A non-numeric port throws here; the outer catch turns that into
                            // null.
                            return host to parts[2].toInt()
                        }
                    } catch (_: SocketTimeoutException) {
                        // No reply this round.
                    }
                }
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "discovery failed: ${e.message}")
            null
        } finally {
            lock?.release()
        }
    }

    private fun closeSocket() {
        writer = null
        runCatching { socket?.close() }
        socket = null
    }

    private class Connected(
        val socket: SSLSocket,
        val host: String,
        val port: Int,
        val fingerprint: String,
    )

    private class PairingRejected(message: String) : Exception(message)

    private class PinnedTrustManager(private val expected: String?) : X509TrustManager {
        var seen: String? = null

        /**
         * This manager only verifies servers, so every client check is refused.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String?) =
            throw CertificateException("Not a server")

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
            // The pin is the SHA-256 of the leaf certificate's DER encoding as uppercase hex, 64
            // characters. It is compared case-insensitively, so a stored lowercase fingerprint
            // still matches.
            val fp = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                .joinToString("") { "%02X".format(it) }
            // With no fingerprint to compare against, every server is refused. A host list alone
            // is never enough to connect.
            if (expected.isNullOrEmpty()) {
                throw CertificateException("No certificate fingerprint to check the PC against.")
            }
            if (!expected.equals(fp, ignoreCase = true)) {
                throw CertificateException("This isn't the PC you paired with.")
            }
            seen = fp
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val TAG = "PcConnection"
        const val DISCOVERY_PORT = 47320
    }
}
