package space.ralvevik.seamdroid.companion

import android.content.ClipboardManager
import android.content.Context

/** Sends each new text on the phone's clipboard to the PCs, except the text that came from a PC. */
object ClipboardSync {
    @Volatile private var lastFromPc: String? = null
    private var watched: ClipboardManager? = null

    fun setLastFromPc(text: String) { lastFromPc = text }

    @Synchronized fun start(context: Context) {
        val ctx = context.applicationContext
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        if (cm === watched) return
        watched = cm
        cm.addPrimaryClipChangedListener {
            val text = text(ctx) ?: return@addPrimaryClipChangedListener
            if (text == lastFromPc) lastFromPc = null else Links.send(Wire.clipboard(text))
        }
    }

    /** The clipboard's text, if there is any (readable only by the focused app). */
    fun text(ctx: Context): String? =
        ctx.getSystemService(ClipboardManager::class.java).primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString()
}
