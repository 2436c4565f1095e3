/*
 * Builds the Spanish display text for a transaction's history. title turns an entry into a
 * heading. change renders one field edit and uses value to format each side by field kind. part
 * describes one breakdown piece and the lot it came from. Every lookup falls back to the raw code,
 * so unknown actions, fields or types still show, and no state is kept between calls.
 */
package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.BreakdownPartDto
import com.daltaren.ecoghost.data.net.HistoryChangeDto
import com.daltaren.ecoghost.data.net.HistoryEntryDto

import java.util.Locale

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Spanish copy for the transaction audit trail. Pure functions. */
object HistoryText {
    private val ACTIONS = mapOf(
        "CREATE" to "Anotó",
        "UPDATE" to "Editó",
        "APPROVE" to "Aprobó",
        "REJECT" to "Rechazó",
        "RESUBMIT" to "Reenvió",
        "EDIT_PENDING" to "Corrigió",
        "WITHDRAW" to "Retiró",
        "DELETE" to "Borró",
        "RESTORE" to "Restauró",
        "BULK_UPDATE" to "Cambió en lote",
        "BULK_DELETE" to "Borró en lote",
    )

    private val FIELDS = mapOf(
        "date" to "Fecha",
        "description" to "Descripción",
        "amount" to "Importe",
        "type" to "Tipo",
        "account" to "Cuenta",
        "category" to "Categoría",
        "notes" to "Nota",
        "toAccount" to "Cuenta destino",
        "toAmount" to "Recibe",
    )

    val TYPES = mapOf(
        "EXPENSE" to "Gasto",
        "INCOME" to "Ingreso",
        "TRANSFER" to "Transferencia",
        "EXCHANGE" to "Cambio",
    )

    /** Heading for one history entry: action, who did it and, when relevant, how. */
    fun title(e: HistoryEntryDto): String {
        // Only these two cases add a suffix; a Telegram UPDATE or a plain APPROVE with no changes
        // gets none.
        val origin = when {
            e.action == "CREATE" && e.source == "telegram" -> " · por Telegram"
            e.action == "APPROVE" && e.changes.isNotEmpty() -> " con correcciones"
            else -> ""
        }
        // An action missing from ACTIONS shows its raw code, and a missing user reads "alguien".
        return "${ACTIONS[e.action] ?: e.action} ${e.user?.name ?: "alguien"}$origin"
    }

    fun change(c: HistoryChangeDto): String {
        val field = FIELDS[c.field] ?: c.field
        return "$field: ${value(c, c.before)} → ${value(c, c.after)}"
    }

    private fun value(c: HistoryChangeDto, v: JsonPrimitive?): String {
        // Null, JSON null and blank values all render as a dash, so a field set or cleared reads
        // as "— → x" or "x → —".
        if (v == null || v is JsonNull || v.content.isBlank()) return "—"
        val raw = v.content
        // A date that fails to parse, or an amount that is not a whole number, is shown as its raw
        // text.
        return when (c.field) {
            "date" -> runCatching { Dates.label(Dates.localDate(raw)) }.getOrDefault(raw)
            // Amounts are whole numbers, shown with the change's currency when known.
            "amount", "toAmount" -> v.longOrNull
                ?.let { Money.format(it) + (c.currency?.let { " $it" } ?: "") }
                ?: raw
            "type" -> TYPES[raw] ?: raw
            else -> raw
        }
    }

    /** One breakdown part: amount, where its lot came from and on which day, plus the
     *  lot's rates when known. */
    fun part(p: BreakdownPartDto): String {
        // Without a lot, the part is marked as estimated at the day's rate, and no origin or rates
        // follow.
        val lot = p.lot ?: return "${Money.format(p.qty, p.currency)} · sin bolsa: estimado a la tasa del día"
        val how = when (lot.origin) {
            "EXCHANGE" -> "cambio"
            "CARRY" -> "cambio entre monedas"
            else -> "entrada"
        }
        // A day of three dash-separated parts within its first ten characters is shown as
        // third/second part, day over month; any other shape is shown whole.
        val day = lot.day.take(10).split("-").let {
            if (it.size == 3) "${it[2]}/${it[1]}" else lot.day
        }
        var s = "${Money.format(p.qty, p.currency)} · $how del $day"
        // The lot's own rate is added only for EXCHANGE lots, while a market rate is added for any
        // origin.
        if (lot.origin == "EXCHANGE" && lot.rate != null) s += " a ${num(lot.rate)}"
        if (lot.marketRate != null) s += " (mercado ${num(lot.marketRate)})"
        return s
    }

    /**
     * Rounds to two decimals, drops trailing zeros and then a bare dot, and uses a comma: 1.5
     * gives "1,5" and 2.0 gives "2".
     */
    fun num(v: Double) = String.format(Locale.ROOT, "%.2f", v).trimEnd('0').trimEnd('.').replace('.', ',')
}
