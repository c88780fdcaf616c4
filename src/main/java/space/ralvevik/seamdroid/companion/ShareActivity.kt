/*
 * Routes a share-sheet intent: with no stream URIs, the shared text goes to ClipSend; otherwise
 * the URIs are sent through Files on a background thread once Links reports a usable entry. The
 * activity finishes on every path, either right away or after the result toast.
 */
package space.ralvevik.seamdroid.companion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/** Шеринг в SeamDroid (share-sheet): без файлов текст уходит через [ClipSend],
 * файлы отправляются на компьютер через [Files]. */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uris: List<Uri> = when (intent?.action) {
            // A plain text share has no EXTRA_STREAM, so this yields an empty list and takes the
            // text path below.
            Intent.ACTION_SEND -> listOfNotNull(
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
            else -> emptyList()
        }
        if (uris.isEmpty()) {
            ClipSend.send(this,
                intent?.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString())
            finish()
            return
        }
        // Continues only if some entry of Links.status() has a true second value.
        if (Links.status().none { it.second }) {
            toast("Нет связи с компьютером — откройте SeamDroid")
            finish()
            return
        }
        toast("Отправляется на компьютер…")
        Thread {
            // Any exception counts as zero files, which shows the failure toast.
            val n = try { Files.send(this, uris) } catch (e: Exception) { 0 }
            runOnUiThread {
                Toast.makeText(this,
                    if (n > 0) Tr.f("Отправлено файлов: {}", n) else Tr.t("Не получилось отправить"),
                    Toast.LENGTH_SHORT).show()
                finish()
            }
        }.start()
    }

    private fun toast(s: String) =
        Toast.makeText(this, Tr.t(s), Toast.LENGTH_SHORT).show()
}
