package com.daltaren.ecoghost.ui.entry

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.daltaren.ecoghost.data.Money
import com.daltaren.ecoghost.data.RateHint
import com.daltaren.ecoghost.ui.theme.Eco
import java.util.Locale

/** Las líneas de tasa de un cambio; tocar la tasa del día pasa su monto sugerido a [onPick]. */
@Composable
fun RateHintLines(hint: RateHint, currency: String, onPick: (Long) -> Unit) {
    val c = Eco.colors
    Column {
        hint.rate?.let { rate ->
            val suggested = hint.suggested
            Text(
                "Tasa del día${hint.source?.let { " ($it, ${hint.rateDay})" } ?: ""}: ${rateText(rate)}" +
                    (suggested?.let { " → ${Money.format(it, currency)}" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = if (suggested != null) c.accent else c.muted,
                modifier = if (suggested != null) Modifier.clickable { onPick(suggested) } else Modifier,
            )
        }
        hint.implied?.let {
            Text("Tasa que resulta: ${rateText(it)}", style = MaterialTheme.typography.bodySmall, color = c.muted)
        }
    }
}

private fun rateText(v: Double): String = String.format(Locale.ROOT, "%.4f", v).trimEnd('0').trimEnd('.').replace('.', ',')
