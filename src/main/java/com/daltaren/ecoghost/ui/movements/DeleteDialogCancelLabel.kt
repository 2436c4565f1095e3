/*
 * Shows the "Cancelar" label in the theme's muted color, as a RowScope extension called from
 * inside a button's row content.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

/** Non-destructive dismiss label inside the delete dialog. */
internal class DeleteDialogCancelLabel(private val colors: EcoColors) {
    @Composable
    fun RowScope.Content() {
        Text("Cancelar", color = colors.muted)
    }
}
