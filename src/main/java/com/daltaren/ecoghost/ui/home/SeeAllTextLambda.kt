package com.daltaren.ecoghost.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

private class SeeAllTextLambda(private val colors: EcoColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The color comes from the given palette's accent, and the size and weight come from the
        // current theme's labelMedium style.
        Text(
            "Ver todos", color = colors.accent,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
