package space.ralvevik.seamdroid.companion

import android.app.Notification
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import space.ralvevik.seamdroid.pc.PcStandIn.Companion.reply

class MirrorTest : AppTest() {
    @Test fun notificationsReachThePcWhichRunsTheirActionsAndDismissesThem() {
        val pc = linkedPc()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onListenerConnected()
        pc.await("notifications")
        shadowOf(service).addActiveNotification(app.packageName, 1, Notification.Builder(app, "own").build())
        val answer = PendingIntent.getBroadcast(app, 0, Intent("org.example.REPLY"), PendingIntent.FLAG_IMMUTABLE)
        val chat = Notification.Builder(app, "chat").setContentTitle("Hello")
            .addAction(Notification.Action.Builder(null, "Reply", answer).build()).build()
        val key = shadowOf(service).addActiveNotification("org.example.chat", 2, chat)
        service.onNotificationPosted(service.activeNotifications.first { it.key == key })
        val notes = pc.await("notifications").getJSONArray("notes")
        assertEquals(1, notes.length())
        assertEquals("Hello", notes.getJSONObject(0).getString("title"))
        assertEquals("Reply", notes.getJSONObject(0).getJSONArray("actions").getString(0))
        pc.send(reply("action", "key" to key, "index" to 0))
        waitFor { shadowOf(app).broadcastIntents.any { it.action == "org.example.REPLY" } }
        pc.send(reply("dismiss", "key" to key))
        waitFor { service.activeNotifications.none { it.key == key } }
    }

    @Test fun clipboardBothWaysWithoutEcho() {
        val pc = linkedPc()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        pc.send(reply("clipboard", "text" to "from the PC"))
        waitFor { ClipboardSync.text(app) == "from the PC" }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from the phone"))
        assertEquals("from the phone", pc.await("clipboard").getString("text"))
    }

    @Test fun theNotificationActionAndSharedTextSendTheClipboard() {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "copied"))
        val pc = linkedPc()
        Robolectric.buildActivity(ClipSendActivity::class.java).setup().windowFocusChanged(true)
        assertEquals("copied", pc.await("clipboard").getString("text"))
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared")
        Robolectric.buildActivity(ShareActivity::class.java, share).create()
        assertEquals("shared", pc.await("clipboard").getString("text"))
        Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND)).create()
        assertEquals(Tr.t("Буфер обмена пуст"), ShadowToast.getTextOfLatestToast())
    }
}
