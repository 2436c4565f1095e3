/*
 * Shows the "Borrar" label in the theme's danger color, as a RowScope extension called from inside
 * a button's row content.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

/** Destructive confirm label inside the delete dialog. */
internal class DeleteDialogDeleteLabel(private val colors: EcoColors) {
    @Composable
    fun RowScope.Content() {
        Text("Borrar", color = colors.danger)
    }
}
