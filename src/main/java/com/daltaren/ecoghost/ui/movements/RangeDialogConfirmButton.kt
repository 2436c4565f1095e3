/*
 * Confirms the date range picker. The start and end millis are turned into dates with day. The
 * result either goes to onPick as a Period.Range or, with no start chosen, closes through
 * onDismiss.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.daltaren.ecoghost.data.Period
import com.daltaren.ecoghost.ui.theme.EcoColors
import java.time.LocalDate

/** Botón Aceptar del diálogo de rango: pasa el rango elegido o cierra si no hay fecha de inicio. */
class RangeDialogConfirmButton(
    private val state: DateRangePickerState,
    private val onPick: (Period.Range) -> Unit,
    private val onDismiss: () -> Unit,
    private val day: (Long) -> LocalDate,
    private val colors: EcoColors,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(state, onPick, onDismiss) {
                {
                    val start = state.selectedStartDateMillis?.let(day)
                    if (start == null) {
                        onDismiss()
                    } else {
                        // With only a start chosen, the end falls back to it, giving a one-day
                        // range: a start on day 5 and no end yields a range from day 5 to day 5.
                        val end = state.selectedEndDateMillis?.let(day) ?: start
                        onPick(Period.Range(start, end))
                    }
                }
            },
        ) {
            Text("Aceptar", color = colors.accent)
        }
    }
}
