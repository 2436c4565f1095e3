/*
 * Draws one row of a movements list. On the left is a tinted round icon, picked from the
 * movement's type or its category icon name. In the middle is a column with the description,
 * category and accounts, and approval state. On the right is a column of amounts. The tint comes
 * from the category colour, or the theme's muted colour when that is missing or unreadable. The
 * amounts go through AmountText, with a sign set by type, a second line for a different
 * destination currency, and a market-value line only when the caller gives a report currency.
 */
package com.daltaren.ecoghost.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.CurrencyExchange
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.data.Movement
import com.daltaren.ecoghost.ui.theme.Eco

/** Material icon names the server uses for categories; others fall back to a generic icon. */
private val CATEGORY_ICONS = mapOf(
    "sell" to Icons.Outlined.Sell,
    "shopping_cart" to Icons.Outlined.ShoppingCart,
    "store" to Icons.Outlined.Store,
    "group" to Icons.Outlined.Group,
    "tune" to Icons.Outlined.Tune,
)

/**
 * Transfers and exchanges get a fixed icon whatever their category. Any other type looks up
 * categoryIcon in CATEGORY_ICONS, so a null or unlisted name such as "restaurant" gives the
 * generic Category icon.
 */
private fun icon(m: Movement): ImageVector = when (m.type) {
    "TRANSFER" -> Icons.Outlined.SwapHoriz
    "EXCHANGE" -> Icons.Outlined.CurrencyExchange
    else -> CATEGORY_ICONS[m.categoryIcon] ?: Icons.Outlined.Category
}

/** One movement: category, description, accounts, state and the amount coloured by type. */
@Composable
fun MovementRow(movement: Movement, modifier: Modifier = Modifier, reportCurrency: String? = null) {
    val c = Eco.colors
    val m = movement
    // Category colours come as "#RRGGBB"; a malformed one falls back to the muted colour.
    val tint = m.categoryColor?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: c.muted
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The disc is the same tint at 15% alpha, so the full-tint icon on it stays readable in
        // the category's hue.
        Box(Modifier.size(36.dp).background(tint.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon(m), null, Modifier.size(20.dp), tint = tint)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the icon and the amount column, so
        // long texts are cut with an ellipsis rather than pushing the amounts off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the description takes only the width it needs and shrinks only
                // when too long, so the Telegram icon sits right after the text instead of at the
                // row's end.
                Text(m.description, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (m.viaTelegram) {
                    Icon(Icons.AutoMirrored.Outlined.Send, "Por Telegram", Modifier.padding(start = 4.dp).size(14.dp), tint = c.muted)
                }
            }
            // With a destination account this reads "Caja → Banco". Otherwise it is just the
            // source account's name.
            val accounts = if (m.toAccountName != null) "${m.accountName} → ${m.toAccountName}" else m.accountName
            // listOfNotNull drops a missing category name, so a movement without one shows only
            // the accounts, with no stray " · " in front.
            Text(
                listOfNotNull(m.categoryName, accounts).joinToString(" · "),
                color = c.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Only PENDING and REJECTED get a label; any other status adds no line.
            when (m.status) {
                "PENDING" -> Text("Por aprobar", color = c.warning, style = MaterialTheme.typography.labelSmall)
                "REJECTED" -> Text("Rechazado", color = c.danger, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Incomes get "+", expenses a minus sign, and transfers, exchanges or any other type
            // no sign, in the plain text colour.
            when (m.type) {
                "INCOME" -> AmountText(m.amount, m.currency, prefix = "+", color = c.income)
                "EXPENSE" -> AmountText(m.amount, m.currency, prefix = "−", color = c.text)
                else -> AmountText(m.amount, m.currency, color = c.text)
            }
            // A transfer or exchange between currencies also shows what reached the destination.
            if (m.toAmount != null && m.toCurrency != null && m.toCurrency != m.currency) {
                AmountText(m.toAmount, m.toCurrency, prefix = "→ ", color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Shown only when the caller passes a report currency and the movement has a
            // marketAmount. The figure is labelled with reportCurrency, not the movement's own
            // currency.
            if (reportCurrency != null && m.marketAmount != null) {
                AmountText(m.marketAmount, reportCurrency, prefix = "≈ ", color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
