package com.daltaren.ecoghost.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors

private class RetryTextLambda(private val colors: EcoColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Button label; its color follows the accent of the palette passed in.
        Text("Reintentar", color = colors.accent)
    }
}
