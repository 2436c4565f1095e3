package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.CategoryNodeDto
import com.daltaren.ecoghost.data.net.SummaryDto
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** Funciones puras (sin Android) del filtro de movimientos. */
object MovementFilters {
    /** Del filtro de UI a los parámetros del query de `/entries`. */
    fun query(
        f: MovementFilter,
        groups: List<CategoryGroup>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): FilterQuery {
        // Period.All yields no range, so both `from` and `to` are left out of the query.
        val range = when (val p = f.period) {
            is Period.All -> null
            is Period.Month -> p.month.atDay(1) to p.month.atEndOfMonth()
            is Period.Range -> p.from to p.to
        }
        // `to` is the start of the day after the last one, minus 1 ms, so the whole last day is
        // included: June ends at June 30 23:59:59.999 in `zone`.
        return FilterQuery(
            from = range?.first?.atStartOfDay(zone)?.toInstant()?.toString(),
            to = range?.second?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.minusMillis(1)?.toString(),
            type = f.type.api,
            accountId = f.accountId,
            // La categoría junto con sus subcategorías, separadas por coma.
            categoryId = f.categoryId?.let { categoryIds(it, groups).joinToString(",") },
            status = f.status.api,
            search = f.search.trim().takeIf { it.isNotEmpty() },
        )
    }

    /**
     * A root id expands to itself plus its children. A child or unknown id stays a one-element
     * list.
     */
    fun categoryIds(id: String, groups: List<CategoryGroup>): List<String> =
        groups.firstOrNull { it.root.id == id }?.let { listOf(it.root.id) + it.children.map { c -> c.id } }
            ?: listOf(id)

    /** El árbol del backend → grupos con subcategorías heredando padre/icono/color. */
    fun groups(tree: List<CategoryNodeDto>): List<CategoryGroup> =
        tree.map { root ->
            val r = Category(root.id, root.name, root.icon, root.color)
            // Only one level of children is mapped. A child with no icon or color takes the
            // root's.
            CategoryGroup(
                root = r,
                children = root.children.map { child ->
                    Category(
                        id = child.id,
                        name = child.name,
                        icon = child.icon ?: root.icon,
                        colorHex = child.color ?: root.color,
                        parent = root.name,
                    )
                },
                kind = root.kind,
            )
        }

    /** Etiqueta del período. Los meses van por nombre, con el año solo si no
     * es el actual. El rango muestra días: “14 Jun – 13 Jul”. */
    fun periodLabel(p: Period, today: LocalDate = LocalDate.now()): String = when (p) {
        is Period.All -> "Todo"
        is Period.Month -> {
            // monthValue runs 1–12, so the month name tables need twelve entries indexed 0–11.
            val name = Dates.MESES_LARGOS[p.month.monthValue - 1]
            val year = if (p.month.year != today.year) " " + p.month.year else ""
            "$name$year"
        }
        is Period.Range -> if (p.from == p.to) short(p.from, today) else "${short(p.from, today)} – ${short(p.to, today)}"
    }

    /**
     * As with month labels, the year is appended only when it differs from today's.
     */
    private fun short(d: LocalDate, today: LocalDate): String {
        val y = if (d.year != today.year) " " + d.year else ""
        return "${d.dayOfMonth} ${Dates.MESES[d.monthValue - 1]}$y"
    }

    /** Últimos 12 meses, del actual hacia atrás. */
    fun recentMonths(today: LocalDate = LocalDate.now()): List<YearMonth> =
        (0L..11L).map { YearMonth.from(today).minusMonths(it) }

    /** Totales de un día, por moneda y con signo; se omiten las monedas en cero. */
    fun dayTotals(list: List<Movement>): String = list
        .filter { it.inTotals }
        .groupBy { it.currency }
        .mapValues { (_, ms) -> ms.fold(0L) { acc, m -> acc + if (m.type == "INCOME") m.amount else -m.amount } }
        .filterValues { it != 0L }
        .entries
        .joinToString(" · ") { (cur, amt) -> (if (amt > 0) "+" else "") + Money.format(amt, cur) }

    /** Resumen → las líneas de texto del resumen. Pendientes y rechazados no
     * cuentan en los totales. Sin `report` se muestran solo los montos, sin
     * “≈ total”. */
    fun summaryLines(s: SummaryDto, status: StatusFilter): List<String> {
        val count = if (s.count == 1) "1 movimiento" else "${s.count} movimientos"
        // Pending and rejected get only the count line, never amounts.
        if (status == StatusFilter.PENDING || status == StatusFilter.REJECTED) {
            return listOf("$count · no cuentan en los totales")
        }
        val rep = s.report

        /** Montos por moneda (sin los que son cero) y, si no está todo en la
         * moneda del reporte, el total “≈” en esa moneda; null si todo es cero. */
        fun line(label: String, byCurrency: Map<String, Long>, total: Long?): String? {
            // Espacios inseparables dentro de cada monto.
            fun money(v: Long, cur: String): String = Money.format(v, cur).replace(' ', '\u00a0')

            // Zero amounts are dropped. If nothing remains, the line is omitted.
            val nonZero = byCurrency.filterValues { it != 0L }
            if (nonZero.isEmpty()) return null
            val parts = nonZero.entries.joinToString(" · ") { (cur, v) -> money(v, cur) }
            // The "≈" total appears only when a report total exists and the amounts are not
            // already all in the report currency.
            val eq = if (rep != null && total != null && nonZero.keys != setOf(rep.currency)) {
                " ≈\u00a0" + money(total, rep.currency)
            } else {
                ""
            }
            return "$label: $parts$eq"
        }

        val lines = listOfNotNull(
            line("Gastos", s.expense, rep?.expense),
            line("Ingresos", s.income, rep?.income),
        )
        // With no expense or income lines, a nonzero count says why. A zero count shows just "0
        // movimientos".
        if (lines.isEmpty()) return listOf(if (s.count != 0) "$count · ninguno es gasto o ingreso" else count)
        // The closing note appears only when at least one movement has no rate.
        val incomplete = rep?.let { r ->
            r.incomplete.takeIf { it > 0 }?.let { n ->
                if (n == 1) "1 sin tasa: no suma en ${r.currency}" else "$n sin tasa: no suman en ${r.currency}"
            }
        }
        return listOf(count) + lines + listOfNotNull(incomplete)
    }
}
