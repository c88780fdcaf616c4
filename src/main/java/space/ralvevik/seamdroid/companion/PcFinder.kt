/*
 * Discovers PCs on the local network over UDP for as long as it is started. start opens a socket
 * and a thread. Each round, the thread sends the find query to the configured address or the
 * broadcast address, then collects answers until the receive timeout ends the round. stop closes
 * the socket, which ends the thread's loop. Each parseable answer goes to onFound on that thread,
 * so the same PC is reported again every round.
 */
package space.ralvevik.seamdroid.companion

import android.content.Context
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Finds SeamDroid PCs: while started, sends a UDP query every few seconds to the finder
 *  address (a setting, the broadcast address unless set) and reports each PC that answers. */
class PcFinder(context: Context, private val onFound: (Found) -> Unit) {
    class Found(val id: String, val name: String, val addr: String, val fp: String)

    private val ctx = context.applicationContext
    @Volatile private var socket: DatagramSocket? = null

    fun start() {
        val s = DatagramSocket().apply { broadcast = true; soTimeout = INTERVAL_MS }
        socket = s
        Thread({ loop(s) }, "seamdroid-finder").start()
    }

    /**
     * The loop holds its own reference to the socket, so closing it here is what ends the loop;
     * nulling the field only drops this object's reference.
     */
    fun stop() {
        socket?.close()
        socket = null
    }

    private fun loop(s: DatagramSocket) {
        val query = JSONObject().put("t", "find").toString().toByteArray()
        while (!s.isClosed) {
            try {
                // The setting is read every round, so a change takes effect on the next query.
                val target = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TARGET, null)
                s.send(DatagramPacket(query, query.size, InetAddress.getByName(target ?: BROADCAST), PORT))
            } catch (e: IOException) {
                Log.w(TAG, "finder: $e")
            }
            try {
                while (true) {
                    // An answer longer than 2048 bytes is truncated to its first 2048 bytes.
                    val p = DatagramPacket(ByteArray(2048), 2048)
                    s.receive(p)
                    try {
                        val o = JSONObject(String(p.data, 0, p.length))
                        onFound(Found(o.getString("id"), o.getString("name"),
                            "${p.address.hostAddress}:${o.getInt("port")}", o.getString("fp")))
                    } catch (e: JSONException) {
                        Log.w(TAG, "finder: stray answer from ${p.address}")
                    }
                }
            } catch (_: IOException) {
                // The timeout ends a round; a closed socket ends the finder.
            }
        }
    }

    companion object {
        private const val TAG = "SeamDroid"
        private const val PREFS = "seamdroid"
        private const val BROADCAST = "255.255.255.255"
        private const val INTERVAL_MS = 3_000
        const val PORT = 47470
        /** Where the finder's queries go. */
        const val KEY_TARGET = "finder_address"
    }
}
