/*
 * Keeps one TLS connection to a single paired PC alive on a dedicated thread. loop walks the
 * candidate addresses, hint first and then the PC's stored ones with duplicates dropped. It runs a
 * session on each and sleeps with a doubling backoff between full passes. A session pins the
 * certificate, exchanges hello, then pushes the snapshot and self-check. After that it splits into
 * a writer draining the outgoing queue and a reader feeding onIncoming; a closed socket ends both.
 * connected, hint, running and lastError are volatile because other threads read or set them while
 * the link thread runs.
 */
package space.ralvevik.seamdroid.companion

import android.content.Context
import android.util.Log

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * One connection to one PC, in its own thread: connect (trying the hint
 * first, then every address we know the PC by), say hello, then send the
 * full notification snapshot and a self-check, then any queued frames.
 * Dies → reconnects with backoff.
 */
class Link(
    private val ctx: Context,
    val pc: PcStore.Pc,
    private val snapshot: () -> List<Wire.Note>,
    private val onIncoming: (Wire.Incoming) -> Unit,
) {
    /**
     * True only from the point where both initial frames are written until that session ends; send
     * checks it before queueing.
     */
    @Volatile var connected = false
        private set
    /** Address to try first, ahead of the PC's known addresses. */
    @Volatile var hint: String? = null
    @Volatile private var running = false
    private var thread: Thread? = null
    /**
     * Other threads add frames here; only the session writer takes them out.
     */
    private val outgoing = LinkedBlockingQueue<ByteArray>()

    @Volatile var lastError: String = ""
        private set

    /** Frames waiting to be written to this PC. */
    fun queued() = outgoing.size

    fun start() {
        running = true
        thread = Thread({ loop() }, "seamdroid-link-${pc.id}").also { it.start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
    }

    fun send(frame: ByteArray) {
        // Frames sent while disconnected are dropped, not held; the next session clears the queue
        // and sends a full snapshot anyway.
        if (connected) outgoing.offer(frame)
    }

    /** Network came back: don't wait out the backoff. */
    fun poke() { thread?.interrupt() }

    private fun candidates(): List<String> =
        (listOfNotNull(hint) + pc.addrs).distinct()

    private fun loop() {
        var backoff = MIN_BACKOFF_MS
        while (running) {
            for (addr in candidates()) {
                if (!running) return
                try {
                    session(addr)
                    // Reached when a session returns without an exception, i.e. its socket closed
                    // or running went false, so the next pause is back to the minimum.
                    backoff = MIN_BACKOFF_MS
                } catch (e: IOException) {
                    lastError = e.message ?: e.toString()
                } catch (e: InterruptedException) {
                    // An interrupt from poke lands here and moves straight on to the next address;
                    // stop sets running false before interrupting, so the thread exits instead.
                    if (!running) return
                } finally {
                    connected = false
                }
            }
            try {
                Thread.sleep(backoff)
            } catch (e: InterruptedException) {
                if (!running) return
            }
            // Pauses grow 2 s, 4 s, 8 s, 16 s, then stay at 30 s for every later pass.
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    private fun session(addr: String) {
        connect(addr, pc.fp).use { sock ->
            val out = DataOutputStream(sock.getOutputStream().buffered())
            val input = DataInputStream(sock.getInputStream().buffered())
            // Frames left over from an earlier session are stale.
            outgoing.clear()
            Wire.writeFrame(
                out,
                Wire.hello("0.1.0", PcStore.deviceId(ctx), PcStore.deviceName(ctx), pc.secret, PcStore.serial(ctx)),
            )
            val reply = Wire.decode(Wire.readFrame(input))
            if (reply !is Wire.Incoming.Hello) {
                throw IOException(
                    if (reply is Wire.Incoming.Error) Tr.f("ПК отказал: {}", reply.message)
                    else Tr.t("ПК ответил не по протоколу")
                )
            }
            // The snapshot callback runs now, so the PC gets the notification state as of this
            // connect.
            Wire.writeFrame(out, Wire.snapshot(snapshot()))
            Wire.writeFrame(out, SelfCheck.frame(ctx))
            // Set only after the initial frames are out and the stale queue was cleared, so send
            // cannot slip a frame ahead of the snapshot.
            connected = true
            Thread.interrupted() // a poke that came while connecting is answered now
            lastError = ""
            Log.i(TAG, "connected to ${pc.name} at $addr")
            val reader = Thread({ readLoop(input, sock) }, "seamdroid-link-read")
            reader.start()
            try {
                while (running && !sock.isClosed) {
                    // The 1 s poll lets the loop notice running turning false, or a socket the
                    // reader closed, within about a second.
                    val frame = outgoing.poll(1, TimeUnit.SECONDS) ?: continue
                    Wire.writeFrame(out, frame)
                }
            } finally {
                connected = false
                // The use block closes the socket right after this, and that close is what ends a
                // reader blocked in readFrame.
                reader.interrupt()
            }
        }
    }

    private fun readLoop(input: DataInputStream, sock: Socket) {
        try {
            while (true) {
                // Frames that decode to null are skipped; any read failure, including end of
                // stream, leaves the loop.
                Wire.decode(Wire.readFrame(input))?.let(onIncoming)
            }
        } catch (_: IOException) {
            // Closing the socket ends the writer loop in session(); loop()
            // then reconnects.
            try { sock.close() } catch (_: IOException) {}
        }
    }

    companion object {
        private const val TAG = "SeamDroid"
        private const val MIN_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val CONNECT_TIMEOUT_MS = 3_000

        /** TLS pinned to the PC's certificate fingerprint; no CA is consulted. */
        fun connect(addr: String, fp: String): SSLSocket {
            val host = addr.substringBeforeLast(':')
            val port = addr.substringAfterLast(':').toIntOrNull()
                ?: throw IOException("bad address $addr")
            val plain = Socket()
            return try {
                plain.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                plain.tcpNoDelay = true
                val ctx = SSLContext.getInstance("TLSv1.3")
                ctx.init(null, arrayOf<TrustManager>(Pinned(fp)), null)
                // autoClose is true, so closing the TLS socket also closes the plain one
                // underneath.
                val s = ctx.socketFactory.createSocket(plain, host, port, true) as SSLSocket
                s.soTimeout = 0 // reads block until there is news — that is the protocol
                s.startHandshake()
                s
            } catch (e: Exception) {
                try { plain.close() } catch (_: IOException) {}
                // Non-IO failures are wrapped so that loop's IOException handler records them in
                // lastError; a rejected certificate already arrives as an IOException from the
                // handshake.
                throw if (e is IOException) e else IOException(e.message, e)
            }
        }

        fun sha256(b: ByteArray): String =
            PcStore.hex(MessageDigest.getInstance("SHA-256").digest(b))
    }

    private class Pinned(private val fp: String) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            // This manager is only used to check the server side of a connection.
            throw CertificateException("not a server")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull()?.encoded ?: throw CertificateException("no certificate")
            // Only the leaf certificate counts: the hex SHA-256 of its encoding must equal the
            // stored fingerprint, ignoring case, and no other check is made.
            if (!sha256(leaf).equals(fp, ignoreCase = true)) {
                throw CertificateException("certificate of a different PC")
            }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
