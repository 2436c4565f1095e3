package com.daltaren.ecoghost.data

import java.util.Locale
import kotlin.math.abs

/** Amounts in cents, written es-ES style: thousands with '.', decimals with ','. */
object Money {
    /** 123456 → "1.234,56"; negatives keep a leading '-'. */
    fun format(cents: Long): String {
        val a = abs(cents)
        // Locale.ROOT groups with ',', swapped for '.' so the result does not depend on the device.
        val whole = String.format(Locale.ROOT, "%,d", a / 100).replace(',', '.')
        return (if (cents < 0) "-" else "") + whole + "," + String.format(Locale.ROOT, "%02d", a % 100)
    }

    /** "1.234,56 USD", with a plain space that callers may swap for a non-breaking one. */
    fun format(cents: Long, currency: String): String = "${format(cents)} $currency"
}
