package space.ralvevik.seamdroid.companion

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import space.ralvevik.seamdroid.pc.PcStandIn

/** The host's part for the tests: the finder pointed at loopback, services started as the system would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<KeepAliveService>? = null
    private var pc: PcStandIn? = null

    @Before fun finderOnLoopback() = onLoopback(app)

    @After fun stop() {
        service?.destroy()
        Links.stop()
        pc?.close()
    }

    fun pc() = PcStandIn(tmp.newFolder()).also { pc = it }

    fun found(pc: PcStandIn) = PcFinder.Found(pc.id, pc.name, "127.0.0.1:${pc.port}", pc.fp)

    fun startService() {
        service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
    }

    /** A stand-in PC, paired and linked: it has had the phone's status. */
    fun linkedPc(): PcStandIn {
        val pc = pc()
        assertNull(PcStore.pair(app, found(pc), pc.code))
        startService()
        pc.await("status")
        waitFor { Links.status().any { it.second } }
        return pc
    }

    fun waitFor(what: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }
}

fun onLoopback(app: Application) =
    app.getSharedPreferences("seamdroid", 0).edit().putString(PcFinder.KEY_TARGET, "127.0.0.1").commit().let {}

fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

fun click(v: View, text: String) =
    views(v).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
