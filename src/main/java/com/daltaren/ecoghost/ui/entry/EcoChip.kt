package com.daltaren.ecoghost.ui.entry

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape

/** Chip de elección; [accent] lo marca como elegido. */
@Composable
fun EcoChip(label: String, accent: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    val c = Eco.colors
    FilterChip(
        selected = accent,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = icon?.let { { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) } },
        shape = EcoShape.field,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = c.surface, labelColor = c.text, iconColor = c.muted,
            selectedContainerColor = c.accentSoft, selectedLabelColor = c.accent, selectedLeadingIconColor = c.accent,
        ),
        border = BorderStroke(1.dp, if (accent) c.accent else c.line),
    )
}
