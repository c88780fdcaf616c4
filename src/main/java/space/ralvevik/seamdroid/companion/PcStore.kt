/*
 * Keeps the paired PCs as a JSON array string in the app's preferences, with each PC's shared
 * secret stored as hex, and pairs with a found PC. Every change reads the whole list, edits it and
 * saves it back inside the object's lock, so concurrent add, remove and updateAddrs don't lose
 * each other's edits. pair talks to the PC outside the lock and stores the PC, through add, only
 * when the PC answers with a secret.
 */
package space.ralvevik.seamdroid.companion

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.UUID

/** The paired PCs and this phone's identity, in the "seamdroid" preferences. */
object PcStore {
    private const val PREFS = "seamdroid"
    private const val KEY_PCS = "pcs"
    private const val KEY_DEVICE_ID = "device_id"

    class Pc(val id: String, val name: String, val addrs: List<String>, val fp: String, val secret: ByteArray)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized fun all(ctx: Context): List<Pc> {
        val a = JSONArray(prefs(ctx).getString(KEY_PCS, "[]"))
        return (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            val addrs = o.getJSONArray("addrs")
            Pc(o.getString("id"), o.getString("name"), (0 until addrs.length()).map(addrs::getString),
                o.getString("fp"), unhex(o.getString("secret")))
        }
    }

    private fun save(ctx: Context, pcs: List<Pc>) {
        val a = JSONArray(pcs.map {
            JSONObject().put("id", it.id).put("name", it.name).put("addrs", JSONArray(it.addrs))
                .put("fp", it.fp).put("secret", hex(it.secret))
        })
        prefs(ctx).edit().putString(KEY_PCS, a.toString()).apply()
    }

    /**
     * A PC with the same id is replaced, and the new entry goes to the end of the list.
     */
    @Synchronized fun add(ctx: Context, pc: Pc) = save(ctx, all(ctx).filter { it.id != pc.id } + pc)

    @Synchronized fun remove(ctx: Context, id: String) = save(ctx, all(ctx).filter { it.id != id })

    @Synchronized fun updateAddrs(ctx: Context, id: String, addrs: List<String>) =
        save(ctx, all(ctx).map { if (it.id == id) Pc(it.id, it.name, addrs, it.fp, it.secret) else it })

    /** Pairs with a found PC by the code it shows; null when paired, else why not. */
    fun pair(ctx: Context, pc: PcFinder.Found, code: String): String? {
        // Each failure maps to a translated reason: the PC is unreachable, the exchange broke, the
        // PC refused, or the PC gave any other reply.
        val sock = try { Link.connect(pc.addr, pc.fp) } catch (e: IOException) {
            return Tr.t("компьютер не найден в сети")
        }
        val frame = try {
            // One frame goes each way, and the socket is closed once the reply is read.
            sock.use {
                Wire.writeFrame(DataOutputStream(it.outputStream),
                    Wire.pair(code, deviceId(ctx), deviceName(ctx), serial(ctx)))
                Wire.readFrame(DataInputStream(it.inputStream))
            }
        } catch (e: IOException) {
            return Tr.t("нет связи с компьютером")
        }
        // A reply of an unknown kind decodes to null and a malformed one throws; both end in the
        // protocol error.
        return when (val reply = try { Wire.decode(frame) } catch (e: IOException) { null }) {
            is Wire.Incoming.Paired -> {
                // Only the address the PC was found at is stored.
                add(ctx, Pc(pc.id, pc.name, listOf(pc.addr), pc.fp, reply.secret))
                Links.refresh()
                null
            }
            is Wire.Incoming.Error -> Tr.t("компьютер отказал")
            else -> Tr.t("компьютер ответил не по протоколу")
        }
    }

    /**
     * Made once and kept, so the phone sends the same id on every pairing.
     */
    @Synchronized fun deviceId(ctx: Context): String = prefs(ctx).getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs(ctx).edit().putString(KEY_DEVICE_ID, it).apply() }

    fun deviceName(ctx: Context): String =
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    @Suppress("DEPRECATION")
    fun serial(ctx: Context): String = try { Build.getSerial() } catch (e: SecurityException) { Build.SERIAL }

    /**
     * Each byte gives two hex digits, negative ones included: -1 becomes "ff", and unhex turns
     * "ff" back into -1.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /**
     * Takes digits in pairs: an odd last digit is ignored, and a pair that isn't hex throws
     * NumberFormatException.
     */
    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
