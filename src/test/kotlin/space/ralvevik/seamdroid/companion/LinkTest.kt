package space.ralvevik.seamdroid.companion

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

class LinkTest : AppTest() {
    @Test fun pairsThroughTheDialogAndLinks() {
        ShadowBuild.setSerial("R58M1234")
        val pc = pc()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startService()
        click(screen.window.decorView, Tr.t("Добавить компьютер"))
        val adding = ShadowAlertDialog.getLatestAlertDialog()
        views(adding.window!!.decorView).filterIsInstance<EditText>().single().setText(pc.code)
        waitFor { texts(adding.window!!.decorView).contains(pc.name) }
        click(adding.window!!.decorView, pc.name)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { PcStore.all(app).isNotEmpty() }
        assertEquals(pc.fp, PcStore.all(app).single().fp)
        assertEquals("R58M1234", pc.await("hello").getString("serial"))
        pc.await("notifications")
        pc.await("status")
        waitFor { texts(screen.window.decorView).contains(pc.name + " — " + Tr.t("подключён")) }
    }

    @Test fun pairingFailuresSayWhy() {
        val pc = pc()
        assertEquals(Tr.t("компьютер отказал"), PcStore.pair(app, found(pc), "000000".takeIf { it != pc.code } ?: "111111"))
        val otherPc = PcFinder.Found(pc.id, pc.name, "127.0.0.1:${pc.port}", "00".repeat(32))
        assertEquals(Tr.t("компьютер не найден в сети"), PcStore.pair(app, otherPc, pc.code))
        assertTrue(PcStore.all(app).isEmpty())
    }

    @Test fun wrongSecretIsRefused() {
        val pc = pc()
        PcStore.add(app, PcStore.Pc(pc.id, pc.name, listOf("127.0.0.1:${pc.port}"), pc.fp, ByteArray(32)))
        startService()
        waitFor { Links.status().single().third.startsWith(Tr.f("ПК отказал: {}", "")) }
        assertTrue(!Links.status().single().second)
    }

    @Test fun reconnectsAtTheAddressTheFinderReports() {
        val pc = pc()
        assertEquals(null, PcStore.pair(app, found(pc), pc.code))
        PcStore.updateAddrs(app, pc.id, listOf("127.0.0.1:1"))
        startService()
        waitFor { Links.status().single().second }
        assertEquals("127.0.0.1:${pc.port}", PcStore.all(app).single().addrs.first())
    }
}
