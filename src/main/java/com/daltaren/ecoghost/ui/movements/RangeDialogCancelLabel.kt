package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

/** Etiqueta "Cancelar" del botón de texto del diálogo de rango. */
class RangeDialogCancelLabel(
    private val colors: EcoColors,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The muted colour sets Cancel apart from the accent-coloured Accept button.
        Text("Cancelar", color = colors.muted)
    }
}
