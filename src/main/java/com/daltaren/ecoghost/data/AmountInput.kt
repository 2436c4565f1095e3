package com.daltaren.ecoghost.data

import java.math.RoundingMode

/** The amount typed on the on-screen keypad, kept as text such as "1234,5". */
object AmountInput {
    /** Longest whole part accepted, so the amount always fits in cents. */
    private const val MAX_WHOLE = 10

    /**
     * Applies one key: a digit, ',' or '.' (both the decimal separator, written ','), or '⌫'
     * (delete the last character). At most two decimals; other keys are ignored.
     */
    fun press(text: String, key: Char): String = when {
        key == '⌫' -> text.dropLast(1)
        key == ',' || key == '.' -> if (',' in text) text else text.ifEmpty { "0" } + ","
        !key.isDigit() -> text
        ',' in text -> if (text.substringAfter(',').length >= 2) text else text + key
        // A leading zero is replaced, so "0" then "5" reads "5".
        text == "0" -> key.toString()
        text.length >= MAX_WHOLE -> text
        else -> text + key
    }

    /** "1234,5" or "1234.5" → 123450; blank or unreadable text is 0. */
    fun cents(text: String): Long =
        text.trim().replace(',', '.').toBigDecimalOrNull()
            ?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong() ?: 0L
}
