/*
 * Builds the home dashboard for one organization. HomeScreen starts a load in HomeViewModel and
 * passes the view model's home data, error text and refresh flag into the stateless HomeContent,
 * which draws every section from a single Home value. Pull-to-refresh and the retry button both
 * reload with refresh = true. Until home is non-null, the body shows only a spinner or the error
 * row. After that, the pending-approval banner, the totals, the account cards, the month bars, the
 * optional report, the debts and the recent movements are drawn top to bottom.
 */
package com.daltaren.ecoghost.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.daltaren.ecoghost.data.Dates
import com.daltaren.ecoghost.data.Home
import com.daltaren.ecoghost.data.Money
import com.daltaren.ecoghost.data.net.OrgDto
import com.daltaren.ecoghost.data.net.ReportDto
import com.daltaren.ecoghost.ui.common.AmountText
import com.daltaren.ecoghost.ui.common.Avatar
import com.daltaren.ecoghost.ui.common.EcoCard
import com.daltaren.ecoghost.ui.common.MovementRow
import com.daltaren.ecoghost.ui.common.SectionTitle
import com.daltaren.ecoghost.ui.common.accountIcon
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape
import java.time.LocalDate
import java.util.Locale

/**
 * The only screen entry point that talks to the view model; everything below it takes plain values
 * and callbacks.
 */
@Composable
fun HomeScreen(
    org: OrgDto,
    userName: String,
    onOrgClick: () -> Unit,
    onAvatarClick: () -> Unit,
    onSeeAll: () -> Unit,
    onApprovals: () -> Unit,
    onOpen: (String) -> Unit,
    vm: HomeViewModel = hiltViewModel(),
) {
    // Keyed on org.id, so the load runs again when the user switches organization but not on every
    // recomposition.
    LaunchedEffect(org.id) { vm.load(org) }
    // Takes the view model's home, error and refreshing values as they stand on each
    // recomposition.
    HomeContent(org, userName, vm.home, vm.error, vm.refreshing,
        onRefresh = { vm.load(org, refresh = true) },
        onOrgClick, onAvatarClick, onSeeAll, onApprovals, onOpen)
}

/**
 * Stateless renderer. Callbacks other than onRefresh default to no-ops, so a caller can draw the
 * screen with data alone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeContent(
    org: OrgDto,
    userName: String,
    home: Home?,
    error: String?,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onOrgClick: () -> Unit = {},
    onAvatarClick: () -> Unit = {},
    onSeeAll: () -> Unit = {},
    onApprovals: () -> Unit = {},
    onOpen: (String) -> Unit = {},
) {
    val c = Eco.colors
    // The pull indicator shows only while refreshing and home is already present. The first load
    // has no data yet and uses the centered spinner further down.
    PullToRefreshBox(
        isRefreshing = refreshing && home != null,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        // Selector de organización a la izquierda y avatar a la derecha.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clip comes before clickable so the press ripple follows the card shape.
            Row(
                modifier = Modifier
                    .clip(EcoShape.card)
                    .clickable(onClick = onOrgClick)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Storefront, null, Modifier.size(20.dp), tint = c.accent)
                Spacer(Modifier.width(8.dp))
                // Capped at 220dp and one line, so a long organization name ends in an ellipsis
                // and leaves room for the avatar.
                Text(
                    org.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 220.dp),
                )
                Icon(Icons.Outlined.ExpandMore, "Cambiar organización", tint = c.muted)
            }
            // The weighted spacer pushes the avatar to the right edge whatever the name's width.
            Spacer(Modifier.weight(1f))
            Box(Modifier.clip(CircleShape).clickable(onClick = onAvatarClick)) { Avatar(userName) }
        }

        // The error row is independent of home. When a refresh fails over existing data, the
        // message sits above the old content instead of replacing it.
        if (error != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    .background(c.surface2, EcoShape.card).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.CloudOff, null, Modifier.size(18.dp), tint = c.muted)
                Spacer(Modifier.width(8.dp))
                Text(error, color = c.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // Retry goes through the same onRefresh as the pull gesture.
                TextButton(onClick = onRefresh) { Text("Reintentar", color = c.accent) }
            }
        }

        // With no data: spinner if there is no error, otherwise only the error row above.
        if (home == null) {
            if (error == null) {
                Box(Modifier.fillMaxWidth().height(300.dp), Alignment.Center) {
                    CircularProgressIndicator(color = c.accent)
                }
            }
        } else {
            PendingBanner(home, onApprovals)
            Hero(home)
            Accounts(home)
            Month(home)
            // The report card appears only when the report is present; its currency is also passed
            // to each movement row below.
            home.report?.let { ReportCard(it) }
            Debts(home)
            SectionTitle("Últimos movimientos", trailing = {
                Text(
                    "Ver todo",
                    color = c.accent,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.clickable(onClick = onSeeAll),
                )
            })
            if (home.recent.isEmpty()) {
                Text("Todavía no hay movimientos.", color = c.muted, style = MaterialTheme.typography.bodyMedium)
            }
            // Dividers go only between rows, so n movements get n − 1 dividers.
            home.recent.forEachIndexed { i, movement ->
                if (i > 0) HorizontalDivider(color = c.line)
                MovementRow(movement, modifier = Modifier.clickable { onOpen(movement.id) }, reportCurrency = home.report?.currency)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    }
}

/**
 * One-line banner chosen by priority: items awaiting the user's review, then the user's rejected
 * submissions, then the user's submissions still pending.
 */
@Composable
private fun PendingBanner(home: Home, onClick: () -> Unit) {
    val c = Eco.colors
    val pending = home.pending
    // If all three counts are zero, the early return draws nothing. Example: toReview = 0,
    // rejected = 2 gives "Te rechazaron 2 envíos".
    val text = if (pending.toReview > 0) "${pending.toReview} ${if (pending.toReview == 1) "movimiento espera" else "movimientos esperan"} tu aprobación"
        else if (pending.mine.rejected > 0) "Te rechazaron ${pending.mine.rejected} ${if (pending.mine.rejected == 1) "envío" else "envíos"}"
        else if (pending.mine.pending > 0) "${pending.mine.pending} ${if (pending.mine.pending == 1) "envío espera" else "envíos esperan"} aprobación"
        else return
    // Danger tint only in the case where the text is the rejection message; the other two messages
    // use the warning tint.
    val tint = if (pending.toReview == 0 && pending.mine.rejected > 0) c.danger else c.warning
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).clip(EcoShape.card).clickable(onClick = onClick)
            .background(tint.copy(alpha = 0.12f)).border(1.dp, tint.copy(alpha = 0.5f), EcoShape.card).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = c.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text("Revisar", color = c.accent, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun Hero(home: Home) {
    val c = Eco.colors
    Column(
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The large figure is the total in the base currency. If the totals map has no entry for
        // it, it shows 0.
        Text("Saldo total", color = c.muted, style = MaterialTheme.typography.labelMedium)
        AmountText(
            cents = home.totals[home.baseCurrency] ?: 0,
            currency = home.baseCurrency,
            color = c.hero,
            style = MaterialTheme.typography.displayLarge,
        )
        // Every other currency in the totals becomes a small chip in a horizontally scrolling row,
        // which is omitted when there are none.
        val others = home.totals.filterKeys { it != home.baseCurrency }
        if (others.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                others.forEach { (cur, cents) ->
                    AmountText(
                        cents = cents,
                        currency = cur,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .background(c.surface2, EcoShape.field)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun Accounts(home: Home) {
    val c = Eco.colors
    Row(
        modifier = Modifier.padding(top = 12.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One fixed 150dp card per account inside a horizontal scroll, so many accounts scroll
        // rather than shrink.
        home.accounts.forEach { account ->
            Column(
                modifier = Modifier
                    .width(150.dp)
                    .background(c.surface, EcoShape.card)
                    .border(1.dp, c.line, EcoShape.card)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(accountIcon(account.type), null, Modifier.size(16.dp), tint = c.muted)
                    Spacer(Modifier.width(6.dp))
                    Text(account.name, color = c.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // A negative balance is drawn in the danger color.
                AmountText(account.balance, account.currency, color = if (account.balance < 0) c.danger else c.text)
                // The pending delta line is shown whenever pendingCount > 0, even if the delta is
                // zero. Only a positive delta gets an explicit "+" in its prefix.
                if (account.pendingCount > 0) {
                    AmountText(
                        account.pendingDelta, account.currency,
                        prefix = if (account.pendingDelta > 0) "⏳ +" else "⏳ ",
                        color = c.warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun Month(home: Home) {
    val c = Eco.colors
    // Read from the device clock on each composition, so the month label and day count follow the
    // current date.
    val day = LocalDate.now()
    // Both bars share one scale, the larger of income and expense, floored at 1 so Bar never
    // divides by zero. Example: income 50000, expense 20000 gives max 50000 and an expense bar at
    // 0.4 width.
    val max = maxOf(maxOf(home.monthIncome, home.monthExpense), 1L)
    EcoCard(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row {
                // monthValue is 1..12, so it is shifted down by 1 to index the month-name array.
                Text(Dates.MESES_LARGOS[day.monthValue - 1], style = MaterialTheme.typography.titleSmall)
                // dayOfMonth counts the days elapsed in the current month.
                Text("  ${day.dayOfMonth} días · ${home.baseCurrency}", color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
            Bar("Ingresos", home.monthIncome, max, c.income)
            Bar("Gastos", home.monthExpense, max, c.warning)
        }
    }
}

@Composable
private fun ReportCard(r: ReportDto) {
    val c = Eco.colors
    EcoCard(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // All figures in this card are in the report's own currency, which may differ from the
            // base currency used by Month.
            Text("Este mes en ${r.currency}", style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Gastos a mercado", color = c.muted, style = MaterialTheme.typography.bodySmall)
                    AmountText(r.monthExpense, r.currency)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ingresos", color = c.muted, style = MaterialTheme.typography.bodySmall)
                    AmountText(r.monthIncome, r.currency, color = c.income)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Neto", color = c.muted, style = MaterialTheme.typography.bodySmall)
                    // A "+" prefix is added only for a positive net. A negative net changes only
                    // the color.
                    AmountText(r.net, r.currency, color = if (r.net < 0) c.danger else c.text, prefix = if (r.net > 0) "+" else "")
                }
            }
            // The exchange block appears when either fxResult or fxExchange is non-zero. A
            // non-zero fxHolding alone does not show it.
            if (r.fxResult != 0L || r.fxExchange != 0L) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Diferencias de cambio ", color = c.muted, style = MaterialTheme.typography.bodySmall)
                    AmountText(
                        r.fxResult, r.currency,
                        prefix = if (r.fxResult > 0) "+" else "",
                        color = if (r.fxResult < 0) c.danger else c.income,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The breakdown line uses signed rather than AmountText, so it is a single plain
                // string with the currency code appended.
                Text("por cambio ${signed(r.fxExchange)} · por retener ${signed(r.fxHolding)} ${r.currency}",
                    color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
            val patrimony = r.patrimony
            // The patrimony line needs a cost value; the value at today's rates is appended only
            // when it is also present.
            if (patrimony.atCost != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Patrimonio a costo ", color = c.muted, style = MaterialTheme.typography.bodySmall)
                    AmountText(patrimony.atCost, r.currency, style = MaterialTheme.typography.bodySmall)
                    patrimony.atToday?.let {
                        Text("  ·  hoy ", color = c.muted, style = MaterialTheme.typography.bodySmall)
                        AmountText(it, r.currency, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Counts the items left without a valuation, and is shown only when that count is
            // above zero.
            if (r.incomplete > 0) {
                Text("${r.incomplete} sin valorar: falta la tasa de algún día (la pone un admin en la web).",
                    color = c.warning, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// Importe en centavos con signo explícito y formato es-ES (miles con punto, decimales con coma).
private fun signed(cents: Long): String {
    // The sign is taken separately and the digits come from the absolute value. Example: −123456
    // becomes "−" + "1.234" + "," + "56", using U+2212 for the minus.
    val abs = kotlin.math.abs(cents)
    return (if (cents > 0) "+" else if (cents < 0) "−" else "") +
        String.format(Locale("es", "ES"), "%,d", abs / 100) + "," + String.format("%02d", abs % 100)
}

/**
 * Horizontal bar: a fixed 64dp label, a track taking the remaining width and a right-aligned
 * amount at least 72dp wide.
 */
@Composable
private fun Bar(label: String, cents: Long, max: Long, color: androidx.compose.ui.graphics.Color) {
    val c = Eco.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = c.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(64.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(8.dp)
                .background(c.surface2, RoundedCornerShape(2.dp)),
        ) {
            // The fill width is cents / max, clamped to 0..1, so zero or negative amounts draw an
            // empty track and nothing overflows it.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((cents.toFloat() / max).coerceIn(0f, 1f))
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
        Text(
            Money.format(cents),
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.End,
            modifier = Modifier.padding(start = 10.dp).widthIn(min = 72.dp),
        )
    }
}

@Composable
private fun Debts(home: Home) {
    // Two equal-weight cards side by side: amounts owed to the user and amounts the user owes.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DebtCard("Te deben", home.receivable, Modifier.weight(1f))
        DebtCard("Debes", home.payable, Modifier.weight(1f))
    }
}

@Composable
private fun DebtCard(label: String, amounts: Map<String, Long>, modifier: Modifier) {
    val c = Eco.colors
    EcoCard(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, color = c.muted, style = MaterialTheme.typography.bodySmall)
            if (amounts.isEmpty()) Text("0", style = MaterialTheme.typography.titleMedium)
            amounts.forEach { (cur, cents) ->
                AmountText(cents, cur, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
