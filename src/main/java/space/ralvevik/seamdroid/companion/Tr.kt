/*
 * Translates Russian user-facing text into English when the device language isn't Russian, using
 * the Russian string itself as the lookup key. Callers pass Russian literals to t for plain text
 * or to f for text with {} slots. f translates first and then fills the slots, so the map keys
 * keep their raw placeholders. Text missing from the map is returned unchanged, so an untranslated
 * string shows in Russian rather than failing.
 */
package space.ralvevik.seamdroid.companion

import java.util.Locale

/**
 * Keeps no mutable state and needs no setup call: the language is read from the default locale on
 * each lookup and the table is fixed at initialisation.
 */
object Tr {

    fun t(ru: String): String {
        // On a Russian locale the map is never consulted and the argument comes back as given.
        if (!english) return ru
        // The match is exact on the whole string, so a key that differs in quotes, dashes,
        // ellipsis or spacing misses and the Russian text is shown instead.
        return EN[ru] ?: ru
    }

    // Fills the {} placeholders in order; placeholders left over after the last argument stay as they are.
    fun f(ru: String, vararg args: Any?): String {
        val out = StringBuilder()
        // Translation has to happen before substitution because the keys contain the literal {}
        // slots; looking up an already filled string would miss. For example, f("получено {} из {}
        // байт", 5, 10) on an English device turns into "received {} of {} bytes" and then
        // "received 5 of 10 bytes".
        var rest = t(ru)
        for (arg in args) {
            // Only the unconsumed tail is searched, so a {} that arrives inside an earlier
            // argument is copied out as text and never treated as a slot.
            val i = rest.indexOf("{}")
            // When there are more arguments than slots, the extra arguments are dropped.
            if (i < 0) break
            // A null argument is written as the text "null".
            out.append(rest, 0, i).append(arg.toString())
            // Moves past the two placeholder characters so the next search starts after this slot.
            rest = rest.substring(i + 2)
        }
        // Appends whatever text follows the last filled slot, including any slots left unfilled.
        return out.append(rest).toString()
    }

    /**
     * Keys are the exact Russian strings that callers pass to t or f, and each value must keep the
     * same number of {} slots in the same order, since f fills them positionally.
     */
    private val EN = mapOf(
        "Нет связи с компьютером — откройте SeamDroid"
            to "No connection to the computer — open SeamDroid",
        "Отправляется на компьютер…"
            to "Sending to the computer…",
        "Отправлено файлов: {}"
            to "Files sent: {}",
        "Не получилось отправить"
            to "Couldn't send",
        "Буфер обмена пуст"
            to "The clipboard is empty",
        "Отправлено на компьютер"
            to "Sent to the computer",
        "нет места"
            to "no space",
        "нельзя записать"
            to "can't write",
        "ошибка записи"
            to "write error",
        "получено {} из {} байт"
            to "received {} of {} bytes",
        "Файл с компьютера"
            to "File from the computer",
        "Файл не отправлен"
            to "File not sent",
        "Файлы" to "Files",
        "Поиск телефона" to "Find phone",
        "Сигнал, когда телефон ищут с компьютера"
            to "A signal when the phone is looked for from the computer",
        "Телефон ищут с компьютера"
            to "The computer is looking for this phone",
        "Нажмите, чтобы выключить сигнал"
            to "Tap to turn the signal off",
        "Нашёл" to "Found it",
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
        "Доступ к уведомлениям"
            to "Notification access",
        "Чтобы уведомления телефона появлялись на компьютере"
            to "So the phone's notifications show up on the computer",
        "Выдать" to "Grant",
        "Показ уведомлений"
            to "Show notifications",
        "Для значка связи с компьютером"
            to "For the link-to-computer icon",
        "Ответы на SMS" to "SMS replies",
        "Чтобы отвечать на SMS с компьютера"
            to "To answer SMS from the computer",
        "Работа в фоне" to "Background work",
        "Без этого Android усыпляет приложение и связь с компьютером рвётся"
            to "Without it Android puts the app to sleep and the link to the computer drops",
        "Разрешить" to "Allow",
        "✓ Всё настроено" to "✓ All set",
        "Осталось шагов: {}" to "Steps left: {}",
        "Настройка" to "Setup",
        "Исправить" to "Fix",
        "Компьютеры" to "Computers",
        "подключён" to "connected",
        "не в сети" to "offline",
        "Забыть «{}»" to "Forget «{}»",
        "Переподключить" to "Reconnect",
        "Добавить ещё компьютер" to "Add another computer",
        "«Настроить батарею» → «Нет ограничений», и включите «Автозапуск» — иначе HyperOS через пару минут заморозит приложение."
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

    /**
     * Evaluated on every access, so a locale change while the app runs takes effect on the next
     * call. Only the language code is compared: any region of Russian keeps Russian, and every
     * other language, not only English, gets the English text.
     */
    private val english: Boolean
        get() = Locale.getDefault().language != "ru"
}
