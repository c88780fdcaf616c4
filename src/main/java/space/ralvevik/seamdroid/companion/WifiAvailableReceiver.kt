package space.ralvevik.seamdroid.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Wi-Fi came up: turns wireless debugging on, if the app may. */
class WifiAvailableReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WirelessDebug.enable(context)
    }
}
