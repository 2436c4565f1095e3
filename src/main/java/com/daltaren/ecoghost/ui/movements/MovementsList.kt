/*
 * Composable rows for the movements list. They cover a summary card for the active filter, an
 * error row with retry, a day header with per-currency totals, a clickable movement row, a spinner
 * and the empty state. None keeps state of its own: each draws from its parameters and reports
 * taps through callbacks, so the caller owns the filter and the paging. Both ways of clearing a
 * filter, in the summary card and in the empty state, pass a newly built default MovementFilter to
 * onFilter rather than editing the current one.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.data.Dates
import com.daltaren.ecoghost.data.Movement
import com.daltaren.ecoghost.data.MovementFilter
import com.daltaren.ecoghost.data.MovementFilters
import com.daltaren.ecoghost.data.net.SummaryDto
import com.daltaren.ecoghost.ui.common.EcoCard
import com.daltaren.ecoghost.ui.common.MovementRow
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoColors
import java.time.LocalDate

// The rows of MovementsContent's list.

/** Resumen del filtro activo, con la opción de quitarlo. */
@Composable
fun summarySection(summary: SummaryDto, filter: MovementFilter, onSearch: () -> Unit, onFilter: (MovementFilter) -> Unit) {
    val colors = Eco.colors
    EcoCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            // Builds one Text per line that MovementFilters.summaryLines returns; of the filter,
            // only its status goes into those lines.
            MovementFilters.summaryLines(summary, filter.status).forEach {
                Text(it, style = MaterialTheme.typography.bodySmall, color = colors.text)
            }
            TextButton(onClick = { onFilter(MovementFilter()) }) { Text("Quitar filtros", color = colors.accent) }
        }
    }
}

@Composable
fun errorSection(colors: EcoColors, error: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the message all the width the row has left, so the retry button keeps
        // its natural size at the right end.
        Text(error, color = colors.danger, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("Reintentar", color = colors.accent) }
    }
}

/** Cabecera de un día con sus totales por moneda. */
@Composable
fun dayGroup(date: LocalDate, colors: EcoColors, lastDay: LocalDate?, end: Boolean, items: List<Movement>) {
    Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label pushes the totals, when shown, to the end of the row.
        Text(Dates.label(date), style = MaterialTheme.typography.labelLarge, color = colors.muted, modifier = Modifier.weight(1f))
        // The last day loaded may go on in the next page, so its totals wait until paging ends.
        if (date != lastDay || end) {
            Text(MovementFilters.dayTotals(items), style = MaterialTheme.typography.labelMedium, color = colors.muted)
        }
    }
}

@Composable
fun movementRow(movement: Movement, colors: EcoColors, onOpen: (String) -> Unit, reportCurrency: String?) {
    // The click passes only the movement's id to onOpen; reportCurrency goes through to
    // MovementRow unchanged.
    MovementRow(movement, Modifier.clickable { onOpen(movement.id) }, reportCurrency = reportCurrency)
}

@Composable
fun loadingIndicator(colors: EcoColors) {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), color = colors.accent)
    }
}

/** Lista vacía: con un filtro activo ofrece quitarlo. */
@Composable
fun emptyState(filter: MovementFilter, colors: EcoColors, onSearch: () -> Unit, onFilter: (MovementFilter) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The message depends on isActive alone: an active filter gets the same reset action as
        // the summary card, and an inactive one means the list itself is empty.
        if (filter.isActive()) {
            Text("Ningún movimiento coincide con el filtro", color = colors.muted)
            TextButton(onClick = { onFilter(MovementFilter()) }) { Text("Quitar filtros", color = colors.accent) }
        } else {
            Text("Todavía no hay movimientos", color = colors.muted)
        }
    }
}
