/*
 * Rings the phone on request. ring and stop hop onto the main looper, so all the shared state
 * below is touched from that one thread. start raises the alarm stream to its maximum, loops the
 * default alarm sound (or the default ringtone when no alarm sound is set), vibrates in a
 * repeating pattern and posts a high-importance notification. stopNow undoes each of these and
 * puts back the saved volume. One timeout runnable ends the ring after RING_MS unless stop comes
 * first, and a repeated ring only pushes that deadline out.
 */
package space.ralvevik.seamdroid.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * "Where's my phone?" — the PC rings the phone. Plays the alarm sound at
 * full volume on the alarm stream, buzzes until silenced, gives up on its
 * own after 30s. Tapping the notification, its action or deleting it stops
 * it earlier.
 */
object FindPhone {
    private const val TAG = "SeamDroidFind"
    private const val CHANNEL = "find_phone"
    /**
     * Notification id shared by notify and the cancel in stopNow, so stopNow removes the
     * notification that start posted.
     */
    private const val ID = 4242
    private const val RING_MS = 30_000L

    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * -1 means there is no volume to restore: either nothing rang or reading or setting the volume
     * was refused.
     */
    private var savedVolume = -1
    private var appContext: Context? = null
    /**
     * Reads appContext when it fires rather than capturing a context, because this same Runnable
     * instance is what removeCallbacks must match; it does nothing if start never ran.
     */
    private val timeout = Runnable { appContext?.let { stopNow(it) } }

    /** Safe to call on any thread. */
    fun ring(ctx: Context) {
        main.post { start(ctx.applicationContext) }
    }

    /** Safe to call on any thread. */
    fun stop(ctx: Context) {
        main.post { stopNow(ctx.applicationContext) }
    }

    private fun start(ctx: Context) {
        appContext = ctx
        // Cancelling before re-posting keeps one pending timeout, RING_MS after the latest ring
        // call.
        main.removeCallbacks(timeout)
        main.postDelayed(timeout, RING_MS)
        if (player != null) return // already ringing — just extend the timeout
        val am = ctx.getSystemService(AudioManager::class.java)
        try {
            // The previous level is read before raising it, so stopNow can restore it.
            savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(
                AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "alarm volume: $e")
            savedVolume = -1
        }
        val sound = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        player = try {
            MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(ctx, sound)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.w(TAG, "ring: $e")
            null
        }
        // VibratorManager exists from API 31; older releases hand out the Vibrator service
        // directly.
        vibrator = if (Build.VERSION.SDK_INT >= 31) {
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        }
        // Pattern is 0 ms delay, 800 ms on, 400 ms off; repeat index 0 loops the whole pattern
        // until cancel is called.
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))
        notify(ctx)
        Log.i(TAG, "ringing")
    }

    private fun stopNow(ctx: Context) {
        main.removeCallbacks(timeout)
        player?.let {
            // stop throws if the player never reached a started state, for example when prepare
            // failed; release still runs either way.
            try { it.stop() } catch (_: IllegalStateException) {}
            it.release()
        }
        player = null
        vibrator?.cancel()
        vibrator = null
        if (savedVolume >= 0) {
            try {
                ctx.getSystemService(AudioManager::class.java)
                    .setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
            } catch (_: SecurityException) {}
            savedVolume = -1
        }
        ctx.getSystemService(NotificationManager::class.java).cancel(ID)
    }

    private fun notify(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, Tr.t("Поиск телефона"), NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = Tr.t(
                    "Сигнал, когда телефон ищут с компьютера"
                )
                // The channel is kept silent because the MediaPlayer supplies the sound.
                setSound(null, null)
            }
        )
        // One broadcast intent serves the tap, the swipe-away and the action button, so all three
        // reach FindPhoneReceiver the same way.
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, FindPhoneReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_phone)
            .setContentTitle(Tr.t("Телефон ищут с компьютера"))
            .setContentText(Tr.t("Нажмите, чтобы выключить сигнал"))
            .setContentIntent(pi)
            .setDeleteIntent(pi) // swiping the notification also stops the ring
            .addAction(Notification.Action.Builder(null, Tr.t("Нашёл"), pi).build())
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .build()
        try {
            // Posting can be refused, for example without notification permission; the sound keeps
            // playing and the timeout still ends it.
            nm.notify(ID, n)
        } catch (e: SecurityException) {
            Log.w(TAG, "notification: $e")
        }
    }
}
