package com.daltaren.ecoghost.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

private class RetryTextLambda(private val colors: EcoColors) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Label for a row-scoped button; its color follows the accent of the palette passed in.
        Text("Reintentar", color = colors.accent)
    }
}
