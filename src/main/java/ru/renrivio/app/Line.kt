package ru.renrivio.app

/** Строка ленты: текст, выравнивание ('l', 'c', 'r'), жирный шрифт, двойной размер (см. EscPos). */
data class Line(val t: String, val a: Char = 'l', val b: Boolean = false, val w: Boolean = false)
