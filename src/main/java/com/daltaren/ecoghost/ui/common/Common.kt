/*
 * Shared Compose pieces that screens reuse: amount text written through Money, an initials avatar,
 * a bordered card, a section heading row and an icon per account type. Colors come from Eco.colors
 * and the card outline from EcoShape.card, so these follow the active EcoTheme.
 */
package com.daltaren.ecoghost.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.data.Money
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape

/** An amount in cents, after [prefix]; without a currency only the number is written. */
@Composable
fun AmountText(
    cents: Long,
    currency: String?,
    modifier: Modifier = Modifier,
    prefix: String = "",
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    // With a currency the code appears after a plain space: 123456 and "USD" give "1.234,56 USD";
    // -500 without a currency gives "-5,00", the sign coming from Money, not from the prefix.
    val text = if (currency == null) Money.format(cents) else Money.format(cents, currency)
    // The prefix is joined before the sign, and maxLines = 1 keeps the amount on one line.
    Text(prefix + text, modifier, color = color, style = style, maxLines = 1)
}

/** Initials of [name] in a circle; [size] in dp. */
@Composable
fun Avatar(name: String, size: Int = 36) {
    val c = Eco.colors
    // Splitting on single spaces leaves empty pieces for repeated spaces, which the filter drops:
    // "ana  maría lópez" gives "AM". A blank name gives no initials.
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    // Clipping comes before background, so the soft accent fills only the circle.
    Box(Modifier.size(size.dp).clip(CircleShape).background(c.accentSoft), contentAlignment = Alignment.Center) {
        Text(initials, color = c.accent, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun EcoCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = Eco.colors
    // The same shape clips and borders the card so they line up, and padding comes last, so
    // content sits 14dp inside the border.
    Box(modifier.clip(EcoShape.card).background(c.surface).border(1.dp, c.line, EcoShape.card).padding(14.dp)) {
        content()
    }
}

@Composable
fun SectionTitle(text: String, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight takes the free width, pushing trailing to the far edge.
        Text(text, color = Eco.colors.muted, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        trailing?.invoke()
    }
}

/** Icon for an account type as the server names it; unknown types get a wallet. */
fun accountIcon(type: String): ImageVector = when (type) {
    "CASH" -> Icons.Outlined.Payments
    "BANK" -> Icons.Outlined.AccountBalance
    "CARD" -> Icons.Outlined.CreditCard
    else -> Icons.Outlined.AccountBalanceWallet
}
