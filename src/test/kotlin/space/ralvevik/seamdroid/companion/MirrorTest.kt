package space.ralvevik.seamdroid.companion

import android.app.Notification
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
    @Test fun notificationsReachThePcAndItsDismissClearsThem() {
        val pc = linkedPc()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onListenerConnected()
        pc.await("notifications")
        fun note(title: String) = Notification.Builder(app, "chat").setContentTitle(title).build()
        shadowOf(service).addActiveNotification(app.packageName, 1, note("own"))
        val key = shadowOf(service).addActiveNotification("org.example.chat", 2, note("Hello"))
        service.onNotificationPosted(service.activeNotifications.first { it.key == key })
        val notes = pc.await("notifications").getJSONArray("notes")
        assertEquals(1, notes.length())
        assertEquals("Hello", notes.getJSONObject(0).getString("title"))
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
