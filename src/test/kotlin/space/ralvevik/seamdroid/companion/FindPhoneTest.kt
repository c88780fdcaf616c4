package space.ralvevik.seamdroid.companion

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import space.ralvevik.seamdroid.pc.PcStandIn.Companion.reply

class FindPhoneTest : AppTest() {
    private fun ringing() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4242) != null

    @Test fun pcRingsAndTheNotificationOrThePcStopsIt() {
        val pc = linkedPc()
        pc.send(reply("find_phone", "ring" to true))
        waitFor { ringing() }
        app.sendBroadcast(Intent(app, FindPhoneReceiver::class.java))
        waitFor { !ringing() }
        pc.send(reply("find_phone", "ring" to true))
        waitFor { ringing() }
        pc.send(reply("find_phone", "ring" to false))
        waitFor { !ringing() }
    }

    @Test fun wifiTurnsWirelessDebuggingOnOnlyWithThePermission() {
        fun wifiUp(): Int {
            app.sendBroadcast(Intent(app, WifiAvailableReceiver::class.java))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0)
        }
        assertEquals(0, wifiUp())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        assertEquals(1, wifiUp())
    }
}
