package space.ralvevik.seamdroid.companion

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its host would and prints the main screen; run on its own, not in the tests. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        onLoopback(app)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1)
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println(texts(screen.window.decorView).joinToString("\n"))
        service.destroy()
    }
}
