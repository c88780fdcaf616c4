package space.ralvevik.seamdroid.companion

import java.util.Locale

object Tr {

    fun t(ru: String): String {
        if (!english) return ru
        return EN[ru] ?: ru
    }

    // Fills the {} placeholders in order; placeholders left over after the last argument stay as they are.
    fun f(ru: String, vararg args: Any?): String {
        val out = StringBuilder()
        var rest = t(ru)
        for (arg in args) {
            val i = rest.indexOf("{}")
            if (i < 0) break
            out.append(rest, 0, i).append(arg.toString())
            rest = rest.substring(i + 2)
        }
        return out.append(rest).toString()
    }

    private val EN = mapOf(
        "Нет связи с компьютером — откройте SeamDroid"
            to "No connection to the computer — open SeamDroid",
        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u2026"
            to "Sending to the computer…",
        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u0444\u0430\u0439\u043b\u043e\u0432: {}"
            to "Files sent: {}",
        "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
            to "Couldn't send",
        "\u0411\u0443\u0444\u0435\u0440 \u043e\u0431\u043c\u0435\u043d\u0430 \u043f\u0443\u0441\u0442"
            to "The clipboard is empty",
        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440"
            to "Sent to the computer",
        "нет места"
            to "no space",
        "нельзя записать"
            to "can't write",
        "ошибка записи"
            to "write error",
        "получено {} из {} байт"
            to "received {} of {} bytes",
        "\u0424\u0430\u0439\u043b \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430"
            to "File from the computer",
        "\u0424\u0430\u0439\u043b \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d"
            to "File not sent",
        "\u0424\u0430\u0439\u043b\u044b" to "Files",
        "\u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430" to "Find phone",
        "\u0421\u0438\u0433\u043d\u0430\u043b, \u043a\u043e\u0433\u0434\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438\u0449\u0443\u0442 \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430"
            to "A signal when the phone is looked for from the computer",
        "\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u0438\u0449\u0443\u0442 \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430"
            to "The computer is looking for this phone",
        "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0432\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0441\u0438\u0433\u043d\u0430\u043b"
            to "Tap to turn the signal off",
        "\u041d\u0430\u0448\u0451\u043b" to "Found it",
        "Связь с ПК" to "Link to PC",
        "Держит SeamDroid активным, чтобы уведомления доходили до ПК"
            to "Keeps SeamDroid active so notifications reach the PC",
        "Связь с компьютером: уведомления и буфер обмена"
            to "Link to the computer: notifications and clipboard",
        "Буфер → ПК" to "Clipboard → PC",
        "ПК отказал: {}" to "The PC refused: {}",
        "ПК ответил не по протоколу" to "The PC answered off-protocol",
        "Подключение к компьютеру" to "Connect to a computer",
        "Установите SeamDroid на компьютер и откройте «Добавить телефон»"
            to "Install SeamDroid on the computer and open «Add phone»",
        "Подключено компьютеров: {}" to "Computers connected: {}",
        "Добавить компьютер" to "Add computer",
        "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f\u043c"
            to "Notification access",
        "\u0427\u0442\u043e\u0431\u044b \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043f\u043e\u044f\u0432\u043b\u044f\u043b\u0438\u0441\u044c \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0435"
            to "So the phone's notifications show up on the computer",
        "Выдать" to "Grant",
        "\u041f\u043e\u043a\u0430\u0437 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439"
            to "Show notifications",
        "\u0414\u043b\u044f \u0437\u043d\u0430\u0447\u043a\u0430 \u0441\u0432\u044f\u0437\u0438 \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u043e\u043c"
            to "For the link-to-computer icon",
        "\u041e\u0442\u0432\u0435\u0442\u044b \u043d\u0430 SMS" to "SMS replies",
        "\u0427\u0442\u043e\u0431\u044b \u043e\u0442\u0432\u0435\u0447\u0430\u0442\u044c \u043d\u0430 SMS \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430"
            to "To answer SMS from the computer",
        "\u0420\u0430\u0431\u043e\u0442\u0430 \u0432 \u0444\u043e\u043d\u0435" to "Background work",
        "\u0411\u0435\u0437 \u044d\u0442\u043e\u0433\u043e Android \u0443\u0441\u044b\u043f\u043b\u044f\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u0441\u0432\u044f\u0437\u044c \u0441 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u043e\u043c \u0440\u0432\u0451\u0442\u0441\u044f"
            to "Without it Android puts the app to sleep and the link to the computer drops",
        "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c" to "Allow",
        "\u2713 Всё настроено" to "✓ All set",
        "\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u0448\u0430\u0433\u043e\u0432: {}" to "Steps left: {}",
        "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430" to "Setup",
        "\u0418\u0441\u043f\u0440\u0430\u0432\u0438\u0442\u044c" to "Fix",
        "\u041a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u044b" to "Computers",
        "подключён" to "connected",
        "не в сети" to "offline",
        "\u0417\u0430\u0431\u044b\u0442\u044c \u00ab{}\u00bb" to "Forget «{}»",
        "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c" to "Reconnect",
        "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0435\u0449\u0451 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440" to "Add another computer",
        "\u00ab\u041d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0431\u0430\u0442\u0430\u0440\u0435\u044e\u00bb \u2192 \u00ab\u041d\u0435\u0442 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u0439\u00bb, \u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u00ab\u0410\u0432\u0442\u043e\u0437\u0430\u043f\u0443\u0441\u043a\u00bb \u2014 \u0438\u043d\u0430\u0447\u0435 HyperOS \u0447\u0435\u0440\u0435\u0437 \u043f\u0430\u0440\u0443 \u043c\u0438\u043d\u0443\u0442 \u0437\u0430\u043c\u043e\u0440\u043e\u0437\u0438\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435."
            to "«Battery settings» → «No restrictions», and turn on «Autostart» — otherwise HyperOS freezes the app within a couple of minutes.",
        "Настроить батарею" to "Battery settings",
        "Полный режим" to "Full mode",
        "Экран телефона, управление и звук на компьютере работают в полном режиме — через отладку по Wi-Fi. Включается в SeamDroid на компьютере: «Включить полный режим»."
            to "The phone's screen, control and sound on the computer work in full mode — via Wi-Fi debugging. Turn it on in SeamDroid on the computer: «Turn on full mode».",
        "✓  Отладка по Wi-Fi включена" to "✓  Wi-Fi debugging is on",
        "✗  Отладка по Wi-Fi выключена" to "✗  Wi-Fi debugging is off",
        "Включать отладку по Wi-Fi автоматически" to "Turn on Wi-Fi debugging automatically",
        "Подключить этот телефон к компьютеру «{}»?"
            to "Connect this phone to the computer «{}»?",
        "Подключить" to "Connect",
        "На компьютере откройте SeamDroid → «Добавить телефон». Введите код с его экрана и выберите компьютер. Телефон и компьютер должны быть в одной сети Wi-Fi."
            to "On the computer open SeamDroid → «Add phone». Enter the code from its screen and pick the computer. The phone and the computer must be on the same Wi-Fi network.",
        "Код из 6 цифр" to "6-digit code",
        "Компьютеры в сети" to "Computers on the network",
        "Ищем…" to "Looking…",
        "Сначала введите 6-значный код с экрана компьютера"
            to "First enter the 6-digit code from the computer's screen",
        "Подключаемся к «{}»…" to "Connecting to «{}»…",
        "Готово: телефон подключён к «{}». Уведомления и буфер обмена уже работают."
            to "Done: the phone is connected to «{}». Notifications and the clipboard already work.",
        "Закрыть" to "Close",
        "Не получилось: {}" to "Didn't work: {}",
        "ПК" to "PC",
        "компьютер не найден в сети" to "computer not found on the network",
        "компьютер ответил не по протоколу" to "the computer answered off-protocol",
        "компьютер отказал" to "the computer refused",
        "нет связи с компьютером" to "no connection to the computer",
        "Ответить" to "Reply",
    )

    private val english: Boolean
        get() = Locale.getDefault().language != "ru"
}
