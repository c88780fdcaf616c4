package space.ralvevik.seamdroid.companion

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

/**
 * Проверки, от которых зависит работа SeamDroid, сведённые в 4 флага статуса:
 * доступ к уведомлениям · уведомления · исключение из оптимизации батареи ·
 * SMS. Флаги шлются на ПК через [Wire.phoneStatus] и [Links].
 */
object SelfCheck {
    /**
     * Null until the first frame or update, so the first update always sends. Volatile makes a
     * write visible to other threads.
     */
    @Volatile private var last: List<Boolean>? = null

    /** Текущие флаги статуса. */
    fun values(ctx: Context): List<Boolean> {
        val access = ctx.getSystemService(NotificationManager::class.java)
            ?.isNotificationListenerAccessGranted(
                ComponentName(ctx, NotificationService::class.java)) == true
        // Before API 33 notifications need no runtime permission, so this flag is true.
        val notif = Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        val battery = ctx.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        val sms = ctx.checkSelfPermission(Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        // Order is fixed: frame and update pass indices 0–3 to Wire.phoneStatus in this order.
        return listOf(access, notif, battery, sms)
    }

    /** Фрейм статуса из свежих флагов; запоминает их как последние отправленные. */
    fun frame(ctx: Context): ByteArray {
        // Recording it here stops the next update with unchanged flags from resending.
        val v = values(ctx).also { last = it }
        return Wire.phoneStatus(v[0], v[1], v[2], v[3])
    }

    /** Проверяет флаги и шлёт статус на ПК при любом изменении. */
    fun update(ctx: Context) {
        val v = values(ctx)
        if (v == last) return
        last = v
        Links.send(Wire.phoneStatus(v[0], v[1], v[2], v[3]))
    }
}
