/*
 * Lays out a trash icon and the "Borrar" label side by side for an outlined button, both tinted
 * with the theme's danger color so the action reads as destructive.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.ui.theme.EcoColors

/** Body of the destructive "Borrar" outlined button. */
internal class DeleteOutlinedButtonContent(private val colors: EcoColors) {
    @Composable
    fun RowScope.Content() {
        // contentDescription is null because the adjacent text already names the action.
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.danger,
        )
        // A fixed 6 dp gap separates the 18 dp icon from the label.
        Spacer(Modifier.width(6.dp))
        Text("Borrar", color = colors.danger, style = MaterialTheme.typography.labelLarge)
    }
}
