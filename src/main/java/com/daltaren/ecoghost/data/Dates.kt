/*
 * Formats ISO-8601 instants as Spanish day labels in the device's default time zone. stamp
 * converts the instant to local time, then appends a zero-padded hour and minute to label's text,
 * which label picks from the day gap to today.
 */
package com.daltaren.ecoghost.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object Dates {
    val MESES = listOf("ene","feb","mar","abr","may","jun","jul","ago","sep","oct","nov","dic")
    private val DIAS = listOf("lun","mar","mié","jue","vie","sáb","dom")

    fun localDate(iso: String): LocalDate =
        Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate()

    fun stamp(iso: String, today: LocalDate = LocalDate.now()): String {
        val zdt = Instant.parse(iso).atZone(ZoneId.systemDefault())
        val d = zdt.toLocalDate()
        return "${label(d, today)} · %02d:%02d".format(zdt.hour, zdt.minute)
    }

    fun label(d: LocalDate, today: LocalDate = LocalDate.now()): String {
        // Positive when d precedes today; future dates give a negative gap and fall through to the
        // full label.
        val diff = ChronoUnit.DAYS.between(d, today)
        if (diff == 0L) return "Hoy"
        if (diff == 1L) return "Ayer"
        // dayOfWeek.value runs 1 (Monday) to 7, so subtracting one indexes DIAS; months index
        // MESES likewise.
        val base = "${DIAS[d.dayOfWeek.value - 1]} ${d.dayOfMonth} ${MESES[d.monthValue - 1]}"
        val cap = base.replaceFirstChar { it.uppercase() }
        return if (d.year != today.year) "$cap ${d.year}" else cap
    }

    val MESES_LARGOS = listOf(
        "Enero","Febrero","Marzo","Abril","Mayo","Junio",
        "Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre",
    )
}
