package space.ralvevik.seamdroid.companion

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    @Test fun listsMissingStepsAndPcsAndForgets() {
        val pc = linkedPc()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        assertTrue(pc.await("status").getBoolean("sms"))
        val shown = texts(screen)
        assertTrue(shown.contains(pc.name + " — " + Tr.t("подключён")))
        assertTrue(shown.contains(Tr.f("Осталось шагов: {}", 3)))
        assertTrue(shown.containsAll(listOf(Tr.t("Доступ к уведомлениям"), Tr.t("Показ уведомлений"), Tr.t("Работа в фоне"))))
        assertFalse(shown.contains(Tr.t("Ответы на SMS")))
        assertTrue(shown.contains(Tr.t("✗  Отладка по Wi-Fi выключена")))
        click(screen, Tr.f("Забыть «{}»", pc.name))
        assertTrue(PcStore.all(app).isEmpty() && Links.status().isEmpty())
        assertTrue(texts(screen).contains(Tr.t("Подключение к компьютеру")))
    }

    @Test fun shortCodeIsRefused() {
        val pc = pc()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(screen.window.decorView, Tr.t("Добавить компьютер"))
        val adding = ShadowAlertDialog.getLatestAlertDialog()
        waitFor { texts(adding.window!!.decorView).contains(pc.name) }
        click(adding.window!!.decorView, pc.name)
        assertEquals(Tr.t("Сначала введите 6-значный код с экрана компьютера"), ShadowToast.getTextOfLatestToast())
        assertEquals(adding, ShadowAlertDialog.getLatestAlertDialog())
    }
}
