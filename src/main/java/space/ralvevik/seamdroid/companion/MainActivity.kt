/*
 * Shows the paired PCs with their link state, the setup steps still open and the
 * wireless-debugging setting, and runs the flow that pairs a new PC. render rebuilds the whole
 * screen from the current link status and checks. A one-second tick, posted in onResume and
 * removed in onPause, re-renders only when the link snapshot changes. Adding a computer opens a
 * dialog that runs a PcFinder until it is dismissed and lists each PC found once. Pairing then
 * runs on a background thread, after which the screen is re-rendered.
 */
package space.ralvevik.seamdroid.companion

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/** The main screen: the paired computers, the setup checks and full mode; adds a computer. */
class MainActivity : Activity() {
    private lateinit var root: LinearLayout
    /**
     * Runs the tick on the UI thread, where views may be changed.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The link snapshot last drawn; render sets it and the tick compares against it.
     */
    private var shown: List<Triple<String, Boolean, String>>? = null
    private val tick = object : Runnable {
        override fun run() {
            // Re-renders only on a change, so the views, including a Switch being toggled, aren't
            // rebuilt every second; then it reposts itself.
            if (state() != shown) render()
            main.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = column()
        setContentView(ScrollView(this).apply { addView(root) })
        KeepAliveService.start(this)
        WirelessDebug.register(this)
    }

    /**
     * Returning from a settings screen or a permission dialog resumes the activity, so the checks
     * are refreshed and the screen redrawn here.
     */
    override fun onResume() {
        super.onResume()
        SelfCheck.update(this)
        render()
        main.postDelayed(tick, 1_000)
    }

    override fun onPause() {
        // Without this the tick would keep running while hidden, and each later resume would start
        // another loop beside it.
        main.removeCallbacks(tick)
        super.onPause()
    }

    /**
     * PcStore.Pc is a plain class compared by identity, so its id stands in for it and two
     * snapshots compare by value.
     */
    private fun state(links: List<Triple<PcStore.Pc, Boolean, String>> = Links.status()) =
        links.map { Triple(it.first.id, it.second, it.third) }

    private fun render() {
        val links = Links.status()
        shown = state(links)
        root.removeAllViews()
        if (links.isEmpty()) {
            title("Подключение к компьютеру")
            text("Установите SeamDroid на компьютер и откройте «Добавить телефон»")
            button("Добавить компьютер") { addComputer() }
        } else {
            title("Компьютеры")
            for ((pc, connected, error) in links) {
                // By precedence the error suffix belongs to the else branch: only a PC that is not
                // connected shows its error in parentheses, and only when the error is non-empty.
                text(pc.name + " — " + if (connected) Tr.t("подключён") else Tr.t("не в сети") + if (error.isEmpty()) "" else " ($error)")
                button(Tr.f("Забыть «{}»", pc.name)) {
                    PcStore.remove(this, pc.id)
                    // Links are refreshed before redrawing so the forgotten PC leaves the list.
                    Links.refresh()
                    render()
                }
            }
            button("Переподключить") { Links.retry() }
            button("Добавить ещё компьютер") { addComputer() }
        }
        // flags[i] goes with STEPS[i] and fix(i), so flags needs at least as many entries as STEPS
        // has, which is four.
        val flags = SelfCheck.values(this)
        title("Настройка")
        val left = flags.count { !it }
        text(if (left == 0) "✓ Всё настроено" else Tr.f("Осталось шагов: {}", left))
        STEPS.forEachIndexed { i, step ->
            if (!flags[i]) {
                title(step[0])
                text(step[1])
                button(step[2]) { fix(i) }
            }
        }
        title("Полный режим")
        text("Экран телефона, управление и звук на компьютере работают в полном режиме — через отладку по Wi-Fi. Включается в SeamDroid на компьютере: «Включить полный режим».")
        text(if (WirelessDebug.isEnabled(this)) "✓  Отладка по Wi-Fi включена" else "✗  Отладка по Wi-Fi выключена")
        root.addView(Switch(this).apply {
            text = Tr.t("Включать отладку по Wi-Fi автоматически")
            isChecked = WirelessDebug.isAutoEnable(this@MainActivity)
            setOnCheckedChangeListener { _, on -> WirelessDebug.setAutoEnable(this@MainActivity, on) }
        })
    }

    /**
     * Steps 0 and 2 open system screens and 1 asks for the notification permission. Any other
     * index, such as 3 for the SMS step, asks to send SMS; the outcome shows on the next resume.
     */
    private fun fix(step: Int) = when (step) {
        0 -> startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        1 -> requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        2 -> startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        else -> requestPermissions(arrayOf(Manifest.permission.SEND_SMS), 1)
    }

    private fun addComputer() {
        val box = column()
        text("На компьютере откройте SeamDroid → «Добавить телефон». Введите код с его экрана и выберите компьютер. Телефон и компьютер должны быть в одной сети Wi-Fi.", box)
        val code = EditText(this).apply {
            hint = Tr.t("Код из 6 цифр")
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        box.addView(code)
        text("Компьютеры в сети", box)
        val looking = text("Ищем…", box)
        // Each PC answers every round of queries, so the ids seen keep the list to one button per
        // PC.
        val seen = HashSet<String>()
        lateinit var dialog: AlertDialog
        // onFound runs on the finder's thread, hence the switch to the UI thread before touching
        // views.
        val finder = PcFinder(this) { pc ->
            runOnUiThread {
                if (seen.add(pc.id)) {
                    looking.visibility = View.GONE
                    button(pc.name, box) { pick(pc, code.text.toString(), dialog) }
                }
            }
        }
        // The dialog is assigned before the finder starts, so every button's click finds it set;
        // dismissing the dialog in any way stops the finder.
        dialog = AlertDialog.Builder(this).setTitle(Tr.t("Добавить компьютер")).setView(box)
            .setOnDismissListener { finder.stop() }.show()
        finder.start()
    }

    private fun pick(pc: PcFinder.Found, code: String, adding: AlertDialog) {
        // Only the length is checked here; the digits go to PcStore.pair as typed.
        if (code.length < 6) {
            Toast.makeText(this, Tr.t("Сначала введите 6-значный код с экрана компьютера"), Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this).setMessage(Tr.f("Подключить этот телефон к компьютеру «{}»?", pc.name))
            .setPositiveButton(Tr.t("Подключить")) { _, _ -> pair(pc, code, adding) }.show()
    }

    private fun pair(pc: PcFinder.Found, code: String, adding: AlertDialog) {
        val progress = AlertDialog.Builder(this).setMessage(Tr.f("Подключаемся к «{}»…", pc.name))
            .setCancelable(false).show()
        // Pairing does network I/O, which Android doesn't allow on the main thread; the result is
        // shown back on the UI thread.
        Thread {
            val error = PcStore.pair(this, pc, code)
            runOnUiThread {
                progress.dismiss()
                // Only success closes the add dialog, so after a failure another PC or code can be
                // tried in it.
                if (error == null) adding.dismiss()
                render()
                AlertDialog.Builder(this).setMessage(
                    if (error == null) Tr.f("Готово: телефон подключён к «{}». Уведомления и буфер обмена уже работают.", pc.name)
                    else Tr.f("Не получилось: {}", error)
                ).setPositiveButton(Tr.t("Закрыть"), null).show()
            }
        }.start()
    }

    /**
     * Padding values are in pixels.
     */
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(40, 24, 40, 24)
    }

    /**
     * Every label passes through Tr.t, and the view is returned so a caller can change it later,
     * as addComputer hides «Ищем…».
     */
    private fun text(s: String, to: LinearLayout = root) =
        TextView(this).apply { text = Tr.t(s) }.also(to::addView)

    private fun title(s: String) = text(s).apply {
        textSize = 20f
        setPadding(0, 32, 0, 8)
    }

    private fun button(s: String, to: LinearLayout = root, onClick: () -> Unit) =
        Button(this).apply {
            text = Tr.t(s)
            setOnClickListener { onClick() }
        }.also(to::addView)

    companion object {
        /** Title, reason and button of each of SelfCheck's flags, in its order. */
        private val STEPS = listOf(
            listOf("Доступ к уведомлениям", "Чтобы уведомления телефона появлялись на компьютере", "Выдать"),
            listOf("Показ уведомлений", "Для значка связи с компьютером", "Разрешить"),
            listOf("Работа в фоне", "Без этого Android усыпляет приложение и связь с компьютером рвётся", "Разрешить"),
            listOf("Ответы на SMS", "Чтобы отвечать на SMS с компьютера", "Разрешить"),
        )
    }
}
