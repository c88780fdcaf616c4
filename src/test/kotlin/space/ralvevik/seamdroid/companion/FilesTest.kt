package space.ralvevik.seamdroid.companion

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import space.ralvevik.seamdroid.pc.PcStandIn.Companion.reply
import java.io.File
import kotlin.random.Random

class FilesTest : AppTest() {
    private fun downloads() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private fun shownTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test fun sharedFileArrivesWhole() {
        val pc = linkedPc()
        val file = tmp.newFile("photo.jpg").apply { writeBytes(Random.nextBytes(150_000)) }
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        Robolectric.buildActivity(ShareActivity::class.java, share).create()
        pc.await("file_end")
        assertArrayEquals(file.readBytes(), File(pc.folder, "photo.jpg").readBytes())
    }

    @Test fun pcFileLandsInDownloads() {
        val pc = linkedPc()
        val file = tmp.newFile("report.pdf").apply { writeBytes(Random.nextBytes(70_000)) }
        downloads().mkdirs()
        File(downloads(), "report.pdf").writeText("kept")
        pc.sendFile(file)
        assertEquals(true, pc.await("file_result").getBoolean("ok"))
        assertArrayEquals(file.readBytes(), File(downloads(), "report (1).pdf").readBytes())
        assertEquals("kept", File(downloads(), "report.pdf").readText())
        waitFor { Tr.t("Файл с компьютера") in shownTitles() }
    }

    @Test fun transferFailuresAreToldAndCleanedUp() {
        val pc = linkedPc()
        pc.send(reply("file_start", "id" to "f1", "name" to "short.bin", "size" to 10))
        pc.send(reply("file_chunk", "id" to "f1", "data" to "AAECAw=="))
        pc.send(reply("file_end", "id" to "f1"))
        val result = pc.await("file_result")
        assertEquals(false, result.getBoolean("ok"))
        assertEquals(Tr.f("получено {} из {} байт", 4, 10), result.getString("error"))
        assertFalse(File(downloads(), "short.bin").exists())
        pc.send(reply("file_result", "id" to "f2", "ok" to false, "error" to "disk full"))
        waitFor { Tr.t("Файл не отправлен") in shownTitles() }
    }
}
