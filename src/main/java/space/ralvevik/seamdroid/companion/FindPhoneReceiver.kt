package space.ralvevik.seamdroid.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The "find phone" notification's tap, action and swipe: stops the ringing. */
class FindPhoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = FindPhone.stop(context)
}
