/*
 * Draws the outlined close icon in the theme's muted tint, with "Cerrar búsqueda" as its content
 * description for screen readers.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

/** Icono de cerrar del campo de búsqueda. */
class SearchFieldCloseIcon(
    private val colors: EcoColors,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Outlined.Close, "Cerrar búsqueda", tint = colors.muted)
    }
}
