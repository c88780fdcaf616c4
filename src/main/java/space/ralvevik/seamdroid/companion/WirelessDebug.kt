/*
 * Keeps Android wireless debugging on by writing the adb_wifi_enabled global setting, and by
 * registering a Wi-Fi network callback that delivers a broadcast to WifiAvailableReceiver. A
 * stored preference, true by default, gates whether register installs that callback. setAutoEnable
 * saves the preference, then registers or unregisters. register and unregister both rebuild the
 * same PendingIntent through wifiIntent, which is how the system matches them. enable writes the
 * setting only after the permission check passes.
 */
package space.ralvevik.seamdroid.companion

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.provider.Settings
import android.util.Log

// Turning wireless debugging on is a Settings.Global write, which needs WRITE_SECURE_SETTINGS.
object WirelessDebug {
    private const val TAG = "SeamDroid"
    private const val PREFS = "seamdroid"
    private const val KEY_AUTO_ENABLE = "auto_enable_wireless_debugging"
    private const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

    fun canWriteSecureSettings(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /**
     * A missing setting reads as 0 and counts as off.
     */
    fun isEnabled(ctx: Context): Boolean =
        Settings.Global.getInt(ctx.contentResolver, ADB_WIFI_ENABLED, 0) == 1

    fun isAutoEnable(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_ENABLE, true)

    fun setAutoEnable(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_ENABLE, on).apply()
        // The preference is saved first because register reads it again and returns without
        // registering while it is false.
        if (on) register(ctx) else unregister(ctx)
    }

    // Re-registers the Wi-Fi availability broadcast, dropping any earlier registration first.
    fun register(ctx: Context) {
        if (!isAutoEnable(ctx)) return
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val intent = wifiIntent(ctx)
        cm.unregisterNetworkCallback(intent)
        cm.registerNetworkCallback(request, intent)
        Log.i(TAG, "Wi-Fi callback registered")
    }

    private fun unregister(ctx: Context) {
        ctx.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(wifiIntent(ctx))
    }

    /**
     * Request code 0 and the same explicit receiver intent give an equal PendingIntent on every
     * call, so unregister finds the registration. FLAG_MUTABLE lets the system add network details
     * to the intent when it fires.
     */
    private fun wifiIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 0,
        Intent(ctx, WifiAvailableReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    fun enable(ctx: Context): Boolean {
        // When the setting is already on, this returns before any permission check or write.
        if (isEnabled(ctx)) return true
        if (!canWriteSecureSettings(ctx)) {
            Log.w(TAG, "no WRITE_SECURE_SETTINGS, can't enable wireless debugging")
            return false
        }
        return try {
            // putInt reports whether the write succeeded. A refusal at write time comes as a
            // SecurityException instead, which is caught below.
            val ok = Settings.Global.putInt(ctx.contentResolver, ADB_WIFI_ENABLED, 1)
            Log.i(TAG, "wireless debugging enabled: $ok")
            ok
        } catch (e: SecurityException) {
            Log.w(TAG, "enabling wireless debugging refused", e)
            false
        }
    }
}
