/*
 * Turns Line records into one ESC/POS byte stream for a thermal printer. For each copy the printer
 * is reset and the code table is chosen. Each line then gets its alignment, bold and size
 * commands, followed by its text encoded by toCp866 and a line feed. After the lines, the styles
 * are reset and the paper is cut.
 */
package ru.renrivio.app

import java.io.ByteArrayOutputStream

/**
 * Сборка команд ESC/POS для термопринтера.
 */
object EscPos {

    private const val ESC: Int = 0x1B
    private const val GS: Int = 0x1D
    private const val LF: Int = 0x0A

    // Замены отдельных символов перед перекодировкой.
    private val REPLACE: Map<String, String> = mapOf(
        "\u00AD" to "",
        "\u00AB" to "\"", "\u00BB" to "\"", "\u201E" to "\"", "\u201C" to "\"", "\u201D" to "\"",
        "\u2013" to "-", "\u2014" to "-", "\u2212" to "-",
        "\u2026" to "...",
        "\u00A0" to " ", "\u202F" to " ",
        "\u200B" to "",
    )

    /**
     * Перекодирует текст в CP866; символы без соответствия заменяются на '?'.
     */
    fun toCp866(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            // Reading by code point means a surrogate pair moves i by two chars and becomes a
            // single '?'.
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            val mapped = REPLACE[String(Character.toChars(cp))]
            if (mapped != null) {
                // Replacements are encoded again, so "..." goes through the ASCII branch and an
                // empty replacement writes nothing.
                out.write(toCp866(mapped)); continue
            }
            when {
                // Control characters below 0x20 and DEL also land here and become '?'. For
                // example, 'Б' U+0411 gives 0x81 and 'р' U+0440 gives 0xE0.
                cp < 0x20 || cp >= 0x7F -> when (cp) {
                    in 0x0410..0x043F -> out.write(cp - 0x0410 + 0x80)  // А–Яа–п
                    in 0x0440..0x044F -> out.write(cp - 0x0440 + 0xE0)  // р–я
                    0x0401 -> out.write(0xF0)                    // Ё
                    0x0451 -> out.write(0xF1)                    // ё
                    0x2116 -> out.write(0xFC)                    // №
                    0x00B0 -> out.write(0xF8)                    // °
                    else -> out.write('?'.code)
                }
                else -> out.write(cp)                            // печатный ASCII как есть
            }
        }
        return out.toByteArray()
    }

    fun build(lines: List<Line>, codepage: Int, copies: Int = 1): ByteArray {
        val out = ByteArrayOutputStream()
        // Copies are held to 1..3, so 0 prints one copy and 5 prints three.
        repeat(copies.coerceIn(1, 3)) {
            put(out, ESC, '@'.code)                  // инициализация принтера
            put(out, ESC, 't'.code, codepage and 0xff) // ESC t n — кодировочная таблица
            for (line in lines) {
                // ESC a n — выравнивание абзаца
                put(out, ESC, 'a'.code, when (line.a) { 'c' -> 1; 'r' -> 2; else -> 0 })
                put(out, ESC, 'E'.code, if (line.b) 1 else 0)    // жирное
                // 0x11 sets both the width and height nibbles to 1, which doubles each.
                put(out, GS, '!'.code, if (line.w) 0x11 else 0)  // GS ! — ширина и высота 2×
                out.write(toCp866(line.t))
                put(out, LF)
            }
            put(out, ESC, 'a'.code, 0, ESC, 'E'.code, 0, GS, '!'.code, 0)
            // Function 0x42 feeds the paper by n=3 units before cutting.
            put(out, GS, 'V'.code, 0x42, 3)          // GS V m n — подача и отрезка бумаги
        }
        return out.toByteArray()
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of each Int.
     */
    private fun put(out: ByteArrayOutputStream, vararg bytes: Int) {
        for (b in bytes) out.write(b)
    }
}
