/*
 * Moves files between the phone and the linked PCs in both directions. Outgoing, each shared URI
 * is read in chunks and sent as a start message, then Base64 chunks, then an end message, all
 * through the paced send. Incoming, the PC's start, chunk and end messages for one transfer id
 * drive an entry in a map of open files in Downloads. The end checks the byte count and answers
 * the PC with a result, and any failure removes the entry and deletes the partial file. The map is
 * touched only from the synchronized onIncoming.
 */
package space.ralvevik.seamdroid.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/** Files both ways: shared files go to the linked PCs, a PC's files land in Downloads. */
object Files {
    /**
     * 48 KiB of raw bytes per chunk, which Base64 turns into 65,536 characters in the message's
     * data field.
     */
    private const val CHUNK = 48 * 1024
    private const val CHANNEL = "files"

    /**
     * One open incoming file; got counts the bytes written so far, and end compares it with the
     * size the PC announced.
     */
    private class Receiving(val file: File, val out: FileOutputStream, val size: Long) {
        var got = 0L
    }
    private val receiving = HashMap<String, Receiving>()

    /** Sends each file, paced; returns how many went out. */
    fun send(ctx: Context, uris: List<Uri>): Int = uris.count { send(ctx, it) }

    private fun send(ctx: Context, uri: Uri): Boolean {
        val cr = ctx.contentResolver
        val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
        // Without a descriptor nothing is sent for this URI, and it isn't counted by the public
        // send.
        val fd = cr.openAssetFileDescriptor(uri, "r") ?: return false
        val id = UUID.randomUUID().toString()
        fd.createInputStream().use { input ->
            Links.sendPaced(Wire.fileStart(id, name, fd.length))
            val buf = ByteArray(CHUNK)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // The buffer is reused by the next read, so each chunk carries its own copy of
                // exactly the n bytes just read, including a short last read.
                Links.sendPaced(Wire.fileChunk(id, buf.copyOf(n)))
            }
        }
        Links.sendPaced(Wire.fileEnd(id))
        return true
    }

    /** A PC's file message; the answer goes back to that PC only, through [reply]. */
    @Synchronized fun onIncoming(ctx: Context, msg: Wire.Incoming, reply: (ByteArray) -> Unit) {
        when (msg) {
            is Wire.Incoming.FileStart -> start(msg, reply)
            is Wire.Incoming.FileChunk -> receiving[msg.id]?.let { r ->
                try {
                    r.out.write(msg.data)
                    r.got += msg.data.size
                } catch (e: IOException) {
                    fail(msg.id, reply, Tr.t("ошибка записи"))
                }
            }
            is Wire.Incoming.FileEnd -> end(ctx, msg.id, reply)
            is Wire.Incoming.FileResult -> if (!msg.ok) notify(ctx, msg.id, Tr.t("Файл не отправлен"), msg.error)
            else -> {}
        }
    }

    private fun start(msg: Wire.Incoming.FileStart, reply: (ByteArray) -> Unit) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        if (msg.size > dir.usableSpace) return reply(Wire.fileResult(msg.id, false, Tr.t("нет места")))
        // Only the last path segment of the PC's name is kept, so the file is created directly in
        // Downloads.
        val name = File(msg.name).name
        val base = name.substringBeforeLast('.')
        var file = File(dir, name)
        var copy = 0
        // A taken name gets a counter before its extension: "report.pdf" becomes "report (1).pdf",
        // then "report (2).pdf". "README", which has no dot, becomes "README (1)".
        while (file.exists()) file = File(dir, "$base (${++copy})${name.removePrefix(base)}")
        receiving[msg.id] = try {
            Receiving(file, FileOutputStream(file), msg.size)
        } catch (e: IOException) {
            return reply(Wire.fileResult(msg.id, false, Tr.t("нельзя записать")))
        }
    }

    private fun end(ctx: Context, id: String, reply: (ByteArray) -> Unit) {
        val r = receiving[id] ?: return
        try {
            r.out.close()
        } catch (e: IOException) {
            return fail(id, reply, Tr.t("ошибка записи"))
        }
        // A closed file whose count differs from the announced size is deleted like any other
        // failure; for example, 900 bytes received of 1000 fails the transfer.
        if (r.got != r.size) return fail(id, reply, Tr.f("получено {} из {} байт", r.got, r.size))
        receiving.remove(id)
        reply(Wire.fileResult(id, true, ""))
        notify(ctx, id, Tr.t("Файл с компьютера"), r.file.name)
    }

    /** Drops a transfer and its partial file, and tells the PC why. */
    private fun fail(id: String, reply: (ByteArray) -> Unit, error: String) {
        receiving.remove(id)?.let { r ->
            try { r.out.close() } catch (_: IOException) {}
            r.file.delete()
        }
        reply(Wire.fileResult(id, false, error))
    }

    private fun notify(ctx: Context, id: String, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, Tr.t("Файлы"), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // The transfer id's hash is the notification id, so a second notice for the same id
        // replaces the first.
        nm.notify(id.hashCode(), Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_phone)
            .setContentTitle(title)
            .setContentText(text)
            .build())
    }
}
