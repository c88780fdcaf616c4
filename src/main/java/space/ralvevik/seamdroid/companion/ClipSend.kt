package space.ralvevik.seamdroid.companion

import android.content.Context
import android.widget.Toast

/** Sends a text to the linked PCs as their clipboard, and says how it went. */
object ClipSend {
    fun send(ctx: Context, text: String?) {
        val said = when {
            text.isNullOrEmpty() -> "Буфер обмена пуст"
            Links.status().none { it.second } -> "Нет связи с компьютером — откройте SeamDroid"
            else -> {
                Links.send(Wire.clipboard(text))
                "Отправлено на компьютер"
            }
        }
        Toast.makeText(ctx, Tr.t(said), Toast.LENGTH_SHORT).show()
    }
}
