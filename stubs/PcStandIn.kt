// A stand-in for SeamDroid on the computer, which is not part of this project: a small working PC
// end for the phone app's runs and tests. Loopback only. It answers the finder, pairs a phone that
// sends the 6-digit code it prints, checks the shared secret on hello, prints what the phone sends,
// saves the phone's files into a folder, and takes typed commands (see [main]).
package space.ralvevik.seamdroid.pc

import org.json.JSONObject
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class PcStandIn(val folder: File) : Closeable {
    val id = UUID.randomUUID().toString()
    val name = "Stand-in PC"
    val code = "%06d".format(SecureRandom().nextInt(1_000_000))
    val fp: String
    val port: Int
    /** Every message the phones sent, in order. */
    val got = LinkedBlockingQueue<JSONObject>()
    private val secrets = ConcurrentHashMap<String, String>()
    private val phones = CopyOnWriteArrayList<DataOutputStream>()
    private val finder = DatagramSocket(FINDER_PORT, InetAddress.getLoopbackAddress())
    private val server: java.net.ServerSocket

    init {
        val store = File(folder.also { it.mkdirs() }, "pc.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-keyalg", "EC", "-alias", "pc", "-dname", "CN=SeamDroid",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASS, "-validity", "3650")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        fp = hex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("pc").encoded))
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASS.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = tls.serverSocketFactory.createServerSocket(0, 8, InetAddress.getLoopbackAddress())
        port = server.localPort
        thread(isDaemon = true) { answerFinder() }
        thread(isDaemon = true) {
            while (true) {
                val s = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { s.use(::serve) }
            }
        }
    }

    private fun answerFinder() {
        val answer = JSONObject().put("t", "here").put("id", id).put("name", name).put("port", port).put("fp", fp)
            .toString().toByteArray()
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try {
                finder.receive(p)
                finder.send(DatagramPacket(answer, answer.size, p.socketAddress))
            } catch (e: IOException) {
                break
            }
        }
    }

    private fun serve(sock: Socket) {
        val input = DataInputStream(sock.getInputStream().buffered())
        val out = DataOutputStream(sock.getOutputStream().buffered())
        val receiving = HashMap<String, Pair<FileOutputStream, Long>>()
        try {
            val first = read(input)
            if (first.optString("t") == "pair") {
                if (first.optString("code") != code) return write(out, reply("error", "message" to "wrong code"))
                val secret = hex(ByteArray(32).also { SecureRandom().nextBytes(it) })
                secrets[first.getString("id")] = secret
                println("paired with ${first.optString("name")}")
                return write(out, reply("paired", "secret" to secret))
            }
            if (first.optString("t") != "hello" || secrets[first.optString("id")] != first.optString("secret")) {
                return write(out, reply("error", "message" to "unknown phone or wrong secret"))
            }
            write(out, reply("hello", "name" to name))
            phones += out
            var m = first
            while (true) {
                got += m
                println("< " + m.toString().take(200))
                val fileId = m.optString("id")
                when (m.optString("t")) {
                    "file_start" -> receiving[fileId] = FileOutputStream(File(folder, File(m.getString("name")).name)) to m.getLong("size")
                    "file_chunk" -> receiving[fileId]?.first?.write(Base64.getDecoder().decode(m.getString("data")))
                    "file_end" -> receiving.remove(fileId)?.let { (f, size) ->
                        val n = f.channel.position()
                        f.close()
                        write(out, reply("file_result", "id" to fileId, "ok" to (n == size),
                            "error" to if (n == size) "" else "received $n of $size bytes"))
                    }
                }
                m = read(input)
            }
        } catch (e: IOException) {
            println("phone gone: $e")
        } finally {
            phones -= out
        }
    }

    /** Sends a message to every linked phone. */
    fun send(m: JSONObject) = phones.forEach { write(it, m) }

    fun sendFile(file: File) {
        val id = UUID.randomUUID().toString()
        send(reply("file_start", "id" to id, "name" to file.name, "size" to file.length()))
        send(reply("file_chunk", "id" to id, "data" to Base64.getEncoder().encodeToString(file.readBytes())))
        send(reply("file_end", "id" to id))
    }

    /** The next message of kind [t] that a phone sent, skipping others. */
    fun await(t: String, seconds: Long = 10): JSONObject {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val m = got.poll(until - System.nanoTime(), TimeUnit.NANOSECONDS) ?: throw AssertionError("no $t from the phone")
            if (m.optString("t") == t) return m
        }
    }

    override fun close() {
        finder.close()
        server.close()
    }

    companion object {
        const val FINDER_PORT = 47470
        private const val PASS = "seamdroid"

        fun reply(t: String, vararg fields: Pair<String, Any>) =
            JSONObject().put("t", t).apply { fields.forEach { (k, v) -> put(k, v) } }

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        private fun read(input: DataInputStream) =
            JSONObject(String(ByteArray(input.readInt()).also { input.readFully(it) }))

        private fun write(out: DataOutputStream, m: JSONObject) = synchronized(out) {
            val b = m.toString().toByteArray()
            out.writeInt(b.size)
            out.write(b)
            out.flush()
        }
    }
}

/** Commands: clip TEXT · ring · stop · action KEY N · dismiss KEY · file PATH · quit. */
fun main(args: Array<String>) {
    val pc = PcStandIn(File(args.firstOrNull() ?: "target/received"))
    println("${pc.name}: code ${pc.code}, TLS port ${pc.port}, finder on 127.0.0.1:${PcStandIn.FINDER_PORT}")
    while (true) {
        val words = (readLine() ?: break).trim().split(" ", limit = 3)
        when (words[0]) {
            "clip" -> pc.send(PcStandIn.reply("clipboard", "text" to words.drop(1).joinToString(" ")))
            "ring", "stop" -> pc.send(PcStandIn.reply("find_phone", "ring" to (words[0] == "ring")))
            "action" -> pc.send(PcStandIn.reply("action", "key" to words[1], "index" to words[2].toInt()))
            "dismiss" -> pc.send(PcStandIn.reply("dismiss", "key" to words[1]))
            "file" -> pc.sendFile(File(words.drop(1).joinToString(" ")))
            "quit" -> break
            "" -> {}
            else -> println("commands: clip TEXT · ring · stop · action KEY N · dismiss KEY · file PATH · quit")
        }
    }
    pc.close()
}
