/*
 * Shows one movement in a modal bottom sheet, driven by MovementDetailViewModel: open(movementId)
 * loads it, and the model's detail, loading, error and busy values decide what is drawn.
 * MovementDetailSheet owns the sheet and two local flags for the edit sheet and the delete dialog,
 * and hands callbacks to MovementDetailContent, which only renders a MovementDetail. The content
 * builds its rows with Field, the report valuation with FxDetail and FxRow, and the edit log with
 * History. Editing runs through EntrySheet and calls model.reload() after each message. Deleting
 * runs through DeleteDialog and then model.delete, whose onDone shows a message and closes the
 * sheet.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.daltaren.ecoghost.data.Dates
import com.daltaren.ecoghost.data.HistoryText
import com.daltaren.ecoghost.data.MovementDetail
import com.daltaren.ecoghost.data.MovementsRepository
import com.daltaren.ecoghost.data.net.BreakdownDto
import com.daltaren.ecoghost.data.net.HistoryEntryDto
import com.daltaren.ecoghost.ui.common.AmountText
import com.daltaren.ecoghost.ui.entry.EntrySheet
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape

/**
 * Detalle de un movimiento: la transacción completa, las dos patas de un cambio de moneda, la
 * valoración FX del informe (parte a mercado · costo FIFO · diferencia) cuando hay tasa, y el
 * historial de ediciones.
 *
 * Editar reutiliza EntrySheet, y borrar pide un motivo (3+ car.).
 */
@Composable
fun MovementDetailSheet(
    movementId: String,
    orgId: String,
    canApprove: Boolean,
    onDismiss: () -> Unit,
    snack: (String) -> Unit,
    model: MovementDetailViewModel = hiltViewModel(),
) {
    // Keyed on movementId, so the detail loads again only when another movement is shown. Recomposing with
    // the same id does not reload it.
    LaunchedEffect(movementId) { model.open(movementId) }

    // These flags are held with remember, so they last only while this composable stays in the
    // composition and start as false each time it is composed again.
    var showEdit by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    val colors = Eco.colors

    // skipPartiallyExpanded = true makes the sheet open fully expanded instead of stopping at a
    // half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = EcoShape.sheet,
        containerColor = colors.surface,
    ) {
        // The detail is read from the model on every recomposition, so a reload swaps the content
        // in place.
        val d = model.detail
        // The order of the branches matters. The spinner and the bare error show only while no
        // detail exists. Once a detail is loaded, a later reload or error keeps the content on
        // screen and the error is passed in as inline text. If loading is false, error is null and
        // d is null, nothing is drawn inside the sheet.
        when {
            model.loading && d == null -> Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.accent)
            }
            model.error != null && d == null -> Text(
                text = model.error.orEmpty(),
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                color = colors.danger,
            )
            d != null -> MovementDetailContent(
                detail = d,
                showActions = canApprove,
                busy = model.busy,
                error = model.error,
                onClose = onDismiss,
                onEdit = { showEdit = true },
                onDelete = { showDelete = true },
            )
        }
    }

    // Editar encima. Reutiliza el mismo EntrySheet en modo edición.
    val tx = model.detail?.tx
    // Both overlays need a loaded transaction. If detail is still null, the flag can be true but
    // nothing is shown until tx arrives.
    if (showEdit && tx != null) {
        // This is composed outside the ModalBottomSheet, so it opens as a separate sheet on top of
        // the detail. showEdit is cleared only by onDismiss. snack just forwards the message and
        // reloads.
        EntrySheet(
            orgId = orgId,
            onDismiss = { showEdit = false },
            snack = { message ->
                snack(message)
                // La transacción cambió: refresca el detalle en lugar de mostrar datos viejos.
                model.reload()
            },
            editTx = tx,
        )
    }

    // The flag is cleared before the delete starts, so the dialog closes at once. The detail sheet
    // closes only from the onDone callback.
    if (showDelete && tx != null) {
        // hasPair only changes the dialog's wording to say that both parts go to the bin.
        DeleteDialog(
            description = tx.description,
            hasPair = MovementsRepository.legs(tx) != null,
            onDismiss = { showDelete = false },
            onDelete = { reason ->
                showDelete = false
                model.delete(reason, onDone = { message -> snack(message); onDismiss() })
            },
        )
    }
}

/** Cuerpo del detalle: la transacción, las patas, el FX y el historial. */
@Composable
fun MovementDetailContent(
    detail: MovementDetail,
    showActions: Boolean,
    busy: Boolean,
    error: String?,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = Eco.colors
    val tx = detail.tx
    // When legs is non-null it is a pair, and the code reads the first leg's account and amount
    // for the headline and the second leg as the destination. Without legs, tx.account and
    // tx.amount are used and dest stays null.
    val legs = MovementsRepository.legs(tx)
    val account = legs?.first?.account ?: tx.account
    val dest = legs?.second
    val amount = legs?.first?.amount ?: tx.amount

    // The scrolling area takes weight(1f), so the error text and the action buttons stay fixed
    // below it and don't scroll away. navigationBarsPadding keeps them clear of the system
    // navigation bar.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Cabecera: tipo + estado + cerrar.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A type code missing from HistoryText.TYPES is shown as the raw code.
                Tag(HistoryText.TYPES[tx.type] ?: tx.type, c.muted)
                // Only PENDING and REJECTED get a status tag. Any other status shows no tag and no
                // extra spacer.
                when (tx.status) {
                    "PENDING" -> { Spacer(Modifier.width(6.dp)); Tag("Por aprobar", c.warning) }
                    "REJECTED" -> { Spacer(Modifier.width(6.dp)); Tag("Rechazado", c.danger) }
                }
                // This weighted spacer pushes the close button to the right edge of the header.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, contentDescription = "Cerrar", tint = c.muted) }
            }

            // Cifra grande, coloreada por tipo.
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // INCOME gets a "+" prefix in the income color and EXPENSE a typographic minus.
                // Every other type, for example EXCHANGE, shows the plain amount in the default
                // color.
                when (tx.type) {
                    "INCOME" -> AmountText(amount, account?.currency, prefix = "+", color = c.income, style = MaterialTheme.typography.displayLarge)
                    "EXPENSE" -> AmountText(amount, account?.currency, prefix = "−", style = MaterialTheme.typography.displayLarge)
                    else -> AmountText(amount, account?.currency, style = MaterialTheme.typography.displayLarge)
                }
                // Cambio de moneda: la pata de entrada en la moneda destino.
                if (tx.type == "EXCHANGE" && dest != null) {
                    // The destination account may be null, and then its currency is passed on as
                    // null.
                    AmountText(dest.amount, dest.account?.currency, prefix = "→ +", color = c.muted, style = MaterialTheme.typography.titleMedium)
                }
                // Valoración del informe junto a la cifra, en pequeño.
                detail.breakdown?.marketAmount?.let { market ->
                    AmountText(market, detail.reportCurrency, prefix = "≈ ", color = c.muted, style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    text = tx.description,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            HorizontalDivider(color = c.line)

            Field("Fecha", Dates.label(Dates.localDate(tx.date)))
            // INCOME is checked first, so an income labels its account "Cuenta destino" even when
            // legs exist. Any other paired movement, such as an EXCHANGE, gets "Sale de" here and
            // a separate "Entra en" row for the destination.
            Field(
                label = when {
                    tx.type == "INCOME" -> "Cuenta destino"
                    legs != null -> "Sale de"
                    else -> "Cuenta"
                },
                value = account?.name ?: "—",
            )
            if (dest != null) Field("Entra en", dest.account?.name ?: "—")
            // The category row appears only for income and expense. A missing category shows "sin
            // categoría" in the muted color.
            if (tx.type == "INCOME" || tx.type == "EXPENSE") {
                Field("Categoría", tx.category?.name ?: "sin categoría", muted = tx.category == null)
            }
            // Notes that are null, empty or only whitespace produce no row.
            tx.notes?.takeIf { it.isNotBlank() }?.let { Field("Nota", it) }
            if (tx.source == "telegram") Field("Entró por", "Telegram")

            // When rejectionReason is null, the banner text ends right after "Rechazado: ".
            if (tx.status == "REJECTED") {
                Text(
                    text = "Rechazado: ${tx.rejectionReason ?: ""}",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        .background(c.danger.copy(alpha = 0.1f), EcoShape.field).padding(8.dp),
                    color = c.danger,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Valoración del informe (cuando hay tasa) y el historial de ediciones.
            detail.breakdown?.let { bd ->
                detail.reportCurrency?.let { currency -> FxDetail(bd, currency) }
            }
            // The history section, label included, is left out entirely when there are no entries.
            if (detail.history.isNotEmpty()) History(detail.history)

            Spacer(Modifier.height(8.dp))
        }

        // The error is drawn outside the scroll area, so a failure, for example from delete while
        // the detail is still loaded, shows next to the buttons.
        error?.let {
            Text(text = it, color = c.danger, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
        }

        // The actions appear only when the caller passes canApprove as true. Both buttons are
        // disabled while busy is true.
        if (showActions) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = onDelete,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = EcoShape.field,
                    enabled = !busy,
                    border = BorderStroke(1.dp, c.line),
                ) { Text("Eliminar", color = c.danger) }
                Button(
                    onClick = onEdit,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = EcoShape.field,
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
                ) { Text("Editar") }
            }
        } else {
            // Without actions, this spacer keeps a bottom margin under the scroll area.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Una fila clave–valor del detalle. */
@Composable
private fun Field(label: String, value: String, muted: Boolean = false) {
    val c = Eco.colors
    // The label column is a fixed 112 dp wide, so the values line up across rows. The value takes
    // the remaining width and wraps there.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = c.muted,
            modifier = Modifier.width(112.dp),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = if (muted) c.muted else c.text,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    val c = Eco.colors
    // The label is uppercased, so callers pass normal-case text.
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        color = c.muted,
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
}

/**
 * La valoración del informe, parte a parte: a mercado del día, costo FIFO y la diferencia, con
 * cambio por tipo y por retención debajo. Vacío/faltante lo dice tal cual.
 */
@Composable
private fun FxDetail(bd: BreakdownDto, reportCurrency: String) {
    val c = Eco.colors
    // The ESTIMATE status only adds "· estimado" to the section header. The rows below are drawn
    // the same way as for any other status.
    val estimate = bd.status == "ESTIMATE"
    SectionLabel(if (estimate) "En $reportCurrency · estimado" else "En $reportCurrency")

    // The header is already drawn by this point. If either the market or the report amount is
    // null, nothing else follows. The warning text appears only for MISSING_RATE, and any other
    // status leaves just the header.
    if (bd.marketAmount == null || bd.reportAmount == null) {
        if (bd.status == "MISSING_RATE")
            Text("Falta una tasa para valorarlo.", color = c.warning, style = MaterialTheme.typography.bodySmall)
        return
    }

    FxRow("A mercado del día", bd.marketAmount, reportCurrency)
    FxRow("Costo real (FIFO)", bd.reportAmount, reportCurrency)
    // fxResult may be null, and FxRow then shows "—". The color treats null as zero. For example,
    // 250 gives a "+" prefix in the income color, -250 gets the danger color with no prefix added,
    // and 0 uses the text color.
    FxRow(
        "Diferencia de cambio", bd.fxResult, reportCurrency,
        showSign = true, color = if ((bd.fxResult ?: 0L) > 0) c.income else if ((bd.fxResult ?: 0L) < 0) c.danger else c.text,
    )
    // Cambio por tipo y por retención: subordinados, en pequeño.
    FxRow("   por cambio", bd.fxExchange ?: 0L, reportCurrency, small = true, showSign = true,
        color = if ((bd.fxExchange ?: 0L) > 0) c.income else if ((bd.fxExchange ?: 0L) < 0) c.danger else c.text)
    // Unlike fxResult, fxExchange and fxHolding default to 0L, so a missing value shows as a zero
    // amount rather than "—".
    FxRow("   por retener", bd.fxHolding ?: 0L, reportCurrency, small = true, showSign = true,
        color = if ((bd.fxHolding ?: 0L) > 0) c.income else if ((bd.fxHolding ?: 0L) < 0) c.danger else c.text)
    // Las partes del desglose, en pequeño.
    bd.parts.forEach { part ->
        Text(
            text = "· ${HistoryText.part(part)}",
            style = MaterialTheme.typography.bodySmall,
            color = c.muted,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun FxRow(label: String, amount: Long?, currency: String, showSign: Boolean = false, color: Color = Eco.colors.text, small: Boolean = false) {
    val c = Eco.colors
    // small switches both the label and the amount to bodySmall, which is how the sub-rows look
    // subordinate.
    val style = if (small) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = style, color = c.muted, modifier = Modifier.weight(1f))
        // A null amount shows a muted dash. Otherwise the value goes to AmountText as cents. "+"
        // is added only when showSign is set and the amount is strictly positive, so zero and
        // negatives get no prefix from here.
        if (amount == null) {
            Text("—", style = style, color = c.muted)
        } else {
            AmountText(
                cents = amount,
                currency = currency,
                prefix = if (showSign && amount > 0) "+" else "",
                color = color,
                style = style,
            )
        }
    }
}

/** El historial de ediciones: quién hizo qué y cuándo, más el motivo si lo hay. */
@Composable
private fun History(entries: List<HistoryEntryDto>) {
    val c = Eco.colors
    SectionLabel("Historial")
    // Entries are shown in the order the list gives them, each as a title and time stamp, then the
    // reason if it is not blank, then one line per change.
    entries.forEach { h ->
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(HistoryText.title(h), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                // The time stamp sits at the top right, while the title takes the remaining width
                // and wraps.
                Text(Dates.stamp(h.at), style = MaterialTheme.typography.bodySmall, color = c.muted)
            }
            h.reason?.takeIf { it.isNotBlank() }?.let {
                Text("Motivo: $it", style = MaterialTheme.typography.bodySmall, color = c.muted)
            }
            h.changes.forEach { ch ->
                Text(HistoryText.change(ch), style = MaterialTheme.typography.bodySmall, color = c.muted)
            }
        }
    }
}

/** Etiqueta contorneada (tipo / por aprobar / rechazado). */
@Composable
private fun Tag(text: String, color: Color) {
    // The border uses the text color at 60% alpha, so one color argument styles the whole tag.
    Text(
        text = text,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.6f), EcoShape.field)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelMedium,
        color = color,
    )
}

/** Confirmación de borrado con motivo obligatorio (3+ caracteres). */
@Composable
private fun DeleteDialog(description: String, hasPair: Boolean, onDismiss: () -> Unit, onDelete: (String) -> Unit) {
    val c = Eco.colors
    // The reason is kept with remember inside the dialog. The dialog is composed only while
    // showDelete is true, so the text starts empty each time it opens.
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Eliminar este movimiento") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // When hasPair is true, the message adds "(las dos partes)", because a paired
                // movement is removed as a whole.
                Text(
                    "\"$description\" va a la papelera y deja de contar en los saldos${if (hasPair) " (las dos partes)" else ""}. Se puede restaurar desde la web.",
                    color = c.muted,
                )
                // The confirm button is enabled only when the trimmed reason has at least 3
                // characters. For example, "  ab " stays disabled and " abc " enables it. The
                // untrimmed text is what onDelete receives.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Motivo (quedará registrado)") },
                    minLines = 2,
                    shape = EcoShape.field,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onDelete(reason) }, enabled = reason.trim().length >= 3) {
                // The confirm label uses the danger color to mark it as a destructive action,
                // while Cancelar keeps the default style.
                Text("Eliminar", color = c.danger)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
