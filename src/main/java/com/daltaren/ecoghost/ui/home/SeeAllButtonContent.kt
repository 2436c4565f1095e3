package com.daltaren.ecoghost.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

/** Text button that shows "Ver todos" in the accent color and calls [onSeeAll] when clicked. */
private class SeeAllButtonContent(
    private val onSeeAll: () -> Unit,
    private val colors: EcoColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.material3.TextButton(onClick = onSeeAll) {
            // Label matches SeeAllTextLambda; the row scope from TextButton goes unused.
            Text("Ver todos", color = colors.accent, style = MaterialTheme.typography.labelMedium)
        }
    }
}
