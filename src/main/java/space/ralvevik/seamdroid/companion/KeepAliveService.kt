package space.ralvevik.seamdroid.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that anchors SeamDroid's process. Two jobs:
 *
 *  - Keeps Links running so notifications and the clipboard reach the PC.
 *  - Offers a sticky "send clipboard to PC" action in its notification.
 */
class KeepAliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        // onCreate runs once per service instance while onStartCommand runs on every start
        // request, so the long-lived parts start here.
        Links.start(this)
        ClipboardSync.start(this)
    }

    override fun onDestroy() {
        Links.stop()
        // START_STICKY below means Android may recreate the service; Links
        // is then started again by onCreate.
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists only updates its name and description, so
        // repeating this on each start is harmless.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, Tr.t("Связь с ПК"), NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = Tr.t(
                    "Держит SeamDroid активным, чтобы уведомления доходили до ПК"
                )
            }
        )
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_phone)
            .setContentTitle("SeamDroid")
            .setContentText(Tr.t("Связь с компьютером: уведомления и буфер обмена"))
            .setContentIntent(openApp)
            .addAction(
                Notification.Action.Builder(
                    null,
                    Tr.t("Буфер → ПК"),
                    ClipSendActivity.pending(this),
                ).build()
            )
            .setOngoing(true)
            .build()
        // Must follow startForegroundService promptly or the system stops the app; the type has to
        // be one declared for this service in the manifest.
        startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // Every start request, including repeats from start(), nudges the links.
        Links.refresh()
        // The intent is never read, so a null intent on a sticky restart is harmless.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "SeamDroid"
        private const val CHANNEL = "keepalive"
        private const val ID = 1

        /** Start (or no-op if already running) the keep-alive service. */
        fun start(ctx: Context) {
            try {
                // On a service that is already running this delivers another onStartCommand, not a
                // second instance.
                ctx.startForegroundService(Intent(ctx, KeepAliveService::class.java))
            } catch (e: RuntimeException) {
                // The system may refuse to start a foreground service; log and carry on.
                Log.w(TAG, "can't start keep-alive service", e)
            }
        }
    }
}
