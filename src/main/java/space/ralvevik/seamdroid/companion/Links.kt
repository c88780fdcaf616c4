package space.ralvevik.seamdroid.companion

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The set of live links—one Link per paired PC. Acts as the router: sends go
 *  to every linked PC (each gets its own copy), incoming commands dispatch to
 *  the matching capability. The PcFinder feeds live address hints to the
 *  matching Link so it can reconnect at the PC's new address. */
object Links {
    private var ctx: Context? = null
    private val links = HashMap<String, Link>()
    private var finder: PcFinder? = null
    private val main = Handler(Looper.getMainLooper())

    @Synchronized fun start(context: Context) {
        // A repeated start only re-reconciles links; the finder is created once, so a second
        // PcFinder never runs.
        if (ctx != null) { refresh(); return }
        ctx = context.applicationContext
        refresh()
        val f = PcFinder(context) { found(it.id, it.addr) }
        f.start()
        finder = f
    }

    @Synchronized fun stop() {
        links.values.forEach { it.stop() }
        links.clear()
        finder?.stop(); finder = null
        // With the context cleared, refresh and applyClipboard do nothing, and the next start runs
        // full setup.
        ctx = null
    }

    /** Reconcile open links with the stored PC store: drop links for unpaired/changed PCs,
     *  start links for newly-paired ones. */
    @Synchronized fun refresh() {
        val c = ctx ?: return
        val pcs = PcStore.all(c).associateBy { it.id }
        links.keys.filterNot { id ->
            val pc = pcs[id]
            // A link survives only if its PC is still stored with the same fingerprint and secret;
            // the secret is compared by content, not by array identity.
            pc != null && pc.fp == links[id]!!.pc.fp && pc.secret.contentEquals(links[id]!!.pc.secret)
        }.forEach { links.remove(it)?.stop() }
        // A changed PC was removed above, so it gets a fresh Link here with its new credentials.
        pcs.values.filterNot { links.containsKey(it.id) }.forEach { pc ->
            val l = Link(c, pc, { snapshot() }) { dispatch(pc.id, it) }
            l.start()
            links[pc.id] = l
        }
    }

    // ---- notification mirroring ----
    @Volatile private var snapshot: () -> List<Wire.Note> = { emptyList() }
    @Volatile private var onNotification: (Wire.Incoming) -> Unit = {}

    fun setNotifications(snapshot: () -> List<Wire.Note>, handler: (Wire.Incoming) -> Unit) {
        this.snapshot = snapshot
        this.onNotification = handler
        send(Wire.snapshot(snapshot()))   // fan a snapshot out to every linked PC
    }
    fun clearNotifications() { snapshot = { emptyList() }; onNotification = {} }

    // ---- capability dispatch target: send a frame to every linked PC ----
    fun send(frame: ByteArray) = synchronized(this) { links.values.toList() }.forEach { it.send(frame) }

    @Synchronized fun status(): List<Triple<PcStore.Pc, Boolean, String>> =
        links.values.map { Triple(it.pc, it.connected, it.lastError) }

    /** Reconnect links that aren't connected. */
    @Synchronized fun retry() = links.values.filter { !it.connected }.forEach { it.poke() }
    private fun applyClipboard(text: String) {
        val c = ctx ?: return
        val cm = c.getSystemService(ClipboardManager::class.java) ?: return
        // This must happen before setPrimaryClip so the resulting clip change is recognised as
        // coming from the PC.
        ClipboardSync.setLastFromPc(text)   // don't echo this back as outgoing
        cm.setPrimaryClip(ClipData.newPlainText("SeamDroid", text))
    }

    private fun dispatch(pcId: String, msg: Wire.Incoming) {
        when (msg) {
            is Wire.Incoming.Clipboard -> main.post { applyClipboard(msg.text) }
            is Wire.Incoming.Action, is Wire.Incoming.Dismiss -> onNotification(msg)
            is Wire.Incoming.FindPhone -> ctx?.let { if (msg.ring) FindPhone.ring(it) else FindPhone.stop(it) }
            is Wire.Incoming.FileStart, is Wire.Incoming.FileChunk, is Wire.Incoming.FileEnd, is Wire.Incoming.FileResult ->
                // replies for a transfer go back only to the PC it came from
                ctx?.let { c -> Files.onIncoming(c, msg) { sendTo(pcId, it) } }
            else -> {}
        }
    }

    /** Send a frame to a single PC—for transfers that must stay on one link. */
    fun sendTo(pcId: String, frame: ByteArray) {
        val l = synchronized(this) { links[pcId] }
        l?.send(frame)
    }

    /** Send a frame once every connected link's queue is within budget, instead of blindly
     *  queueing it. Blocks the calling thread while waiting. */
    fun sendPaced(frame: ByteArray) {
        // Only connected links with more than 8 queued frames hold this back, so a disconnected PC
        // never stalls pacing. The lock is not held while sleeping.
        while (synchronized(this) { links.values.any { it.connected && it.queued() > 8 } }) Thread.sleep(20)
        send(frame)
    }

    /** Called by PcFinder when it finds a PC: give that PC's link the fresh address,
     *  remember it in the store, and reconnect if the link isn't connected. */
    @Synchronized private fun found(pcId: String, addr: String) {
        val l = links[pcId] ?: return
        // The same address on a connected link needs no store write or reconnect.
        if (l.hint == addr && l.connected) return
        l.hint = addr
        // The new address goes first, duplicates are dropped and four are kept: "b" with stored
        // [a, b, c, d] becomes [b, a, c, d].
        ctx?.let { c -> PcStore.updateAddrs(c, pcId, (listOf(addr) + l.pc.addrs).distinct().take(4)) }
        if (!l.connected) l.poke()
    }
}
