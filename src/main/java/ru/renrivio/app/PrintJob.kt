/*
 * Turns a JSON string into a PrintJob and throws IllegalArgumentException with a user-facing
 * message at the first failed check. The address must pass Discover.isPrivate, the port must fall
 * in 1..65535, and "lines" must be an array of at most 400 objects. Missing optional fields take
 * defaults instead of failing. Printer.print consumes the result.
 */
package ru.renrivio.app

import org.json.JSONObject

/**
 * Задание печати после разбора и проверки JSON.
 *
 * @param codepage номер кодовой страницы принтера, один байт.
 */
data class PrintJob(
    val address: String,
    val port: Int,
    val codepage: Int,
    val copies: Int,
    val lines: List<Line>,
) {
    companion object {
        fun parse(json: String): PrintJob {
            val root = JSONObject(json)

            // Печатаем только на адреса из частной сети.
            val address = root.optString("address")
            if (!Discover.isPrivate(address)) {
                throw IllegalArgumentException("Адрес принтера должен быть из сети сервиса, например 192.168.1.100.")
            }

            val port = root.optInt("port", Discover.PRINTER_PORT)
            if (port !in 1..65535) {
                throw IllegalArgumentException("Неверный порт принтера.")
            }

            val source = root.optJSONArray("lines") ?: throw IllegalArgumentException("Нечего печатать.")
            // 400 entries are still accepted; 401 are rejected before any entry is read.
            if (source.length() > 400) {
                throw IllegalArgumentException("Слишком длинный документ.")
            }

            val lines = buildList {
                for (i in 0 until source.length()) {
                    // An entry that is not an object makes getJSONObject throw JSONException,
                    // which aborts the whole parse.
                    val o = source.getJSONObject(i)

                    // Alignment keeps only the first character, so "right" becomes 'r' and an
                    // empty string falls back to 'l'. Bold and wide default to false.
                    add(
                        Line(
                            t = o.optString("t").take(120), // не длиннее 120 символов
                            a = o.optString("a", "l").firstOrNull() ?: 'l',
                            b = o.optBoolean("b"),
                            w = o.optBoolean("w"),
                        ),
                    )
                }
            }

            // По умолчанию 17, берём только младший байт.
            val codepage = root.optInt("codepage", 17) and 0xFF

            // Copies are clamped, so 0 becomes 1 and 5 becomes 3. Through the mask above, a
            // codepage of 273 has already become 17.
            return PrintJob(address, port, codepage, root.optInt("copies", 1).coerceIn(1, 3), lines)
        }
    }
}
