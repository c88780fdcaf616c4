/*
 * Builds the phone's outgoing messages and reads the PC's, over length-prefixed frames. Each
 * builder puts the kind in "t" and its fields into one JSON object and returns the object's UTF-8
 * bytes; writeFrame sends those bytes after their length. On the way in, readFrame checks the
 * length before reading the body. decode then maps "t" to an Incoming subclass, turning any JSON
 * or decoding error into an IOException so callers handle one exception type.
 */
package space.ralvevik.seamdroid.companion

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Base64

/** The protocol with the PC: a frame is a 4-byte big-endian length, then a UTF-8 JSON object
 *  whose field "t" names the kind of message. */
object Wire {
    /**
     * 4 shl 20 is 4,194,304 bytes, the largest frame body readFrame accepts.
     */
    private const val MAX_FRAME = 4 shl 20

    /** One of the phone's notifications. */
    class Note(
        val key: String, val app: String, val title: String, val text: String,
        val time: Long, val actions: List<String>,
    )

    /** What the PC sends. */
    sealed class Incoming {
        /**
         * Hello carries no fields, so one shared object serves every hello.
         */
        object Hello : Incoming()
        class Error(val message: String) : Incoming()
        class Paired(val secret: ByteArray) : Incoming()
        class Clipboard(val text: String) : Incoming()
        class Action(val key: String, val index: Int) : Incoming()
        class Dismiss(val key: String) : Incoming()
        class FindPhone(val ring: Boolean) : Incoming()
        class FileStart(val id: String, val name: String, val size: Long) : Incoming()
        class FileChunk(val id: String, val data: ByteArray) : Incoming()
        class FileEnd(val id: String) : Incoming()
        class FileResult(val id: String, val ok: Boolean, val error: String) : Incoming()
    }

    /**
     * Flushes each frame so it goes out at once instead of waiting in a buffer.
     */
    fun writeFrame(out: DataOutputStream, frame: ByteArray) {
        out.writeInt(frame.size)
        out.write(frame)
        out.flush()
    }

    fun readFrame(input: DataInputStream): ByteArray {
        val n = input.readInt()
        // Rejects negative and oversized lengths before allocating, so a bad prefix never sizes
        // the array.
        if (n !in 0..MAX_FRAME) throw IOException("bad frame length $n")
        // readFully blocks until all n bytes have arrived and throws EOFException if the stream
        // ends first.
        return ByteArray(n).also { input.readFully(it) }
    }

    private fun msg(t: String, vararg fields: Pair<String, Any?>): ByteArray {
        val o = JSONObject().put("t", t)
        // With org.json, a null value leaves its key out instead of storing null.
        for ((k, v) in fields) o.put(k, v)
        return o.toString().toByteArray()
    }

    /**
     * The secret goes out as hex, the same form decode reads a paired reply's secret from.
     */
    fun hello(version: String, id: String, name: String, secret: ByteArray, serial: String) =
        msg("hello", "v" to version, "id" to id, "name" to name, "secret" to PcStore.hex(secret), "serial" to serial)

    fun pair(code: String, id: String, name: String, serial: String) =
        msg("pair", "code" to code, "id" to id, "name" to name, "serial" to serial)

    /**
     * Each note becomes one object, with its actions as a JSON array of strings.
     */
    fun snapshot(notes: List<Note>) = msg("notifications", "notes" to JSONArray(notes.map {
        JSONObject().put("key", it.key).put("app", it.app).put("title", it.title)
            .put("text", it.text).put("time", it.time).put("actions", JSONArray(it.actions))
    }))

    fun phoneStatus(access: Boolean, notifications: Boolean, battery: Boolean, sms: Boolean) =
        msg("status", "access" to access, "notifications" to notifications, "battery" to battery, "sms" to sms)

    fun clipboard(text: String) = msg("clipboard", "text" to text)

    fun fileStart(id: String, name: String, size: Long) = msg("file_start", "id" to id, "name" to name, "size" to size)

    /**
     * Chunk bytes travel as standard Base64 text, which decode turns back into bytes with the
     * matching decoder.
     */
    fun fileChunk(id: String, data: ByteArray) =
        msg("file_chunk", "id" to id, "data" to Base64.getEncoder().encodeToString(data))

    fun fileEnd(id: String) = msg("file_end", "id" to id)

    fun fileResult(id: String, ok: Boolean, error: String) = msg("file_result", "id" to id, "ok" to ok, "error" to error)

    /** The PC's message, or null for a kind the phone doesn't know; a malformed one is an [IOException]. */
    fun decode(frame: ByteArray): Incoming? = try {
        val o = JSONObject(String(frame))
        // A missing "t" reads as an empty string and so, like an unknown kind, gives null; the
        // optional message and error fields default to empty.
        when (o.optString("t")) {
            "hello" -> Incoming.Hello
            "error" -> Incoming.Error(o.optString("message"))
            "paired" -> Incoming.Paired(PcStore.unhex(o.getString("secret")))
            "clipboard" -> Incoming.Clipboard(o.getString("text"))
            "action" -> Incoming.Action(o.getString("key"), o.getInt("index"))
            "dismiss" -> Incoming.Dismiss(o.getString("key"))
            "find_phone" -> Incoming.FindPhone(o.getBoolean("ring"))
            "file_start" -> Incoming.FileStart(o.getString("id"), o.getString("name"), o.getLong("size"))
            "file_chunk" -> Incoming.FileChunk(o.getString("id"), Base64.getDecoder().decode(o.getString("data")))
            "file_end" -> Incoming.FileEnd(o.getString("id"))
            "file_result" -> Incoming.FileResult(o.getString("id"), o.getBoolean("ok"), o.optString("error"))
            else -> null
        }
    } catch (e: JSONException) {
        throw IOException(e.message, e)
    } catch (e: IllegalArgumentException) {
        throw IOException(e.message, e)
    }
}
