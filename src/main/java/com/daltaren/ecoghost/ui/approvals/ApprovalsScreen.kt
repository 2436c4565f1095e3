/*
 * Renders the approvals queue and its follow-up actions. ApprovalsScreen passes ApprovalsViewModel
 * state into the stateless ApprovalsContent list. It also keeps three nullable item slots, and
 * each slot decides whether the correction sheet, the reject dialog or the withdraw confirmation
 * is open. A card button either calls vm.act at once (approve, resubmit) or fills one of those
 * slots; the sheet or dialog then clears its slot before passing its result to vm.act with a
 * Spanish message and the snack callback. The scope string ("review" or "mine") chooses each
 * card's buttons and whether the sheet approves or resubmits.
 */
package com.daltaren.ecoghost.ui.approvals

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.daltaren.ecoghost.data.ApprovalsRepository
import com.daltaren.ecoghost.data.Dates
import com.daltaren.ecoghost.data.EntryData
import com.daltaren.ecoghost.data.RateHints
import com.daltaren.ecoghost.data.net.ApprovalCountsDto
import com.daltaren.ecoghost.data.net.ApprovalItemDto
import com.daltaren.ecoghost.data.net.EditRequest
import com.daltaren.ecoghost.data.net.RateSuggestionDto
import com.daltaren.ecoghost.ui.common.AmountText
import com.daltaren.ecoghost.ui.entry.RateHintLines
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoColors
import com.daltaren.ecoghost.ui.theme.EcoShape

/** Spanish labels for the entry kind. */
private val KIND_LABEL = mapOf(
    "INCOME" to "Ingreso",
    "EXPENSE" to "Gasto",
    "TRANSFER" to "Transferencia",
    "EXCHANGE" to "Cambio",
    "DEBT_CREATE" to "Deuda nueva",
    "DEBT_PAYMENT" to "Pago de deuda",
)

/**
 * Approvals screen: reviewers see entries waiting on them, authors see
 * their own submissions. [ApprovalsViewModel] holds the whole state.
 */
@Composable
fun ApprovalsScreen(
    orgId: String,
    canApprove: Boolean,
    onDone: () -> Unit,
    snack: (String) -> Unit,
    vm: ApprovalsViewModel = hiltViewModel(),
) {
    // Keyed only on orgId, so open runs again when the organisation changes; a new canApprove
    // value with the same orgId does not call open again.
    LaunchedEffect(orgId) { vm.open(orgId, canApprove) }
    // System back goes to the same onDone as the "‹ Volver" button in the header.
    BackHandler(onBack = onDone)

    // Each slot holds the item whose sheet or dialog is showing, and null means closed. Plain
    // remember keeps them across recompositions but not across activity recreation.
    var correctItem by remember { mutableStateOf<ApprovalItemDto?>(null) }
    var rejectItem by remember { mutableStateOf<ApprovalItemDto?>(null) }
    var withdrawItem by remember { mutableStateOf<ApprovalItemDto?>(null) }

    // View model values are passed down as plain data. Correcting both opens the sheet and asks
    // the view model for rates, which reach the sheet later through vm.rates.
    ApprovalsContent(
        scope = vm.scope,
        canApprove = canApprove,
        items = vm.items,
        counts = vm.counts,
        loading = vm.loading,
        busy = vm.busy,
        error = vm.error,
        onScope = vm::changeScope,
        onBack = onDone,
        onRetry = vm::refresh,
        onApprove = { dto -> vm.act("Aprobado", snack) { approve(dto.id) } },
        onCorrect = { dto ->
            correctItem = dto
            vm.loadRates(dto)
        },
        onReject = { dto -> rejectItem = dto },
        onResubmit = { dto -> vm.act("Reenviado", snack) { resubmit(dto.id) } },
        onWithdraw = { dto -> withdrawItem = dto },
    )

    // review is read from vm.scope on each recomposition, so the sheet approves in the "review"
    // scope and resubmits in any other scope.
    correctItem?.let { item ->
        val review = vm.scope == "review"
        CorrectSheet(
            dto = item,
            data = vm.data,
            rates = vm.rates,
            review = review,
            onDismiss = { correctItem = null },
            onSubmit = { request ->
                correctItem = null
                if (review) {
                    // When ApprovalsRepository.edits gives null, the message is plain "Aprobado"
                    // and approve receives a null request; otherwise the message mentions
                    // corrections.
                    vm.act(
                        if (request != null) "Aprobado con correcciones" else "Aprobado",
                        snack,
                    ) { approve(item.id, request) }
                } else {
                    // In the "mine" scope the sheet always resubmits, both for rejected items and
                    // for pending ones opened through "Editar".
                    vm.act("Enviado otra vez a revisión", snack) { resubmit(item.id, request) }
                }
            },
        )
    }

    // The reason is forwarded exactly as typed; the dialog only checks its trimmed length.
    rejectItem?.let { item ->
        RejectDialog(
            item = item,
            onDismiss = { rejectItem = null },
            onReject = { reason ->
                rejectItem = null
                vm.act("Rechazado", snack) { reject(item.id, reason) }
            },
        )
    }

    // Withdraw confirmation: confirming clears the slot before calling vm.act, while dismissing or
    // "Cancelar" only clears it.
    withdrawItem?.let { item ->
        AlertDialog(
            onDismissRequest = { withdrawItem = null },
            title = { Text("¿Retirar este envío?") },
            text = { Text("\"${item.description}\" se quita y no contará en ningún número.") },
            confirmButton = {
                TextButton(onClick = {
                    withdrawItem = null
                    vm.act("Retirado", snack) { withdraw(item.id) }
                }) { Text("Retirar", color = Eco.colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { withdrawItem = null }) { Text("Cancelar") }
            },
        )
    }
}

/**
 * Stateless list driven by plain data and plain callbacks.
 */
@Composable
fun ApprovalsContent(
    scope: String,
    canApprove: Boolean,
    items: List<ApprovalItemDto>,
    counts: ApprovalCountsDto,
    loading: Boolean,
    busy: Boolean,
    error: String?,
    onScope: (String) -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onApprove: (ApprovalItemDto) -> Unit,
    onCorrect: (ApprovalItemDto) -> Unit,
    onReject: (ApprovalItemDto) -> Unit,
    onResubmit: (ApprovalItemDto) -> Unit,
    onWithdraw: (ApprovalItemDto) -> Unit,
) {
    // Theme colours are read once here and handed to each helper item.
    val colors = Eco.colors
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is the first lazy item, so it scrolls away with the list instead of staying
        // pinned.
        item {
            ApprovalsHeader(canApprove, counts, colors, onBack, scope, onScope)
        }
        // The error row sits above any cards that are already loaded; those cards still render
        // under it.
        if (error != null) {
            item { ErrorItem(colors, error, onRetry) }
        }
        // The placeholder appears only while nothing is on screen yet, so a refresh with cards
        // present keeps the old list visible.
        if (loading && items.isEmpty()) {
            item { LoadingItem(colors) }
        }
        // The empty message needs all three conditions. For example, loading false, no items and
        // error "x" shows only the error row.
        if (!loading && items.isEmpty() && error == null) {
            item { EmptyScopeItem(scope, colors) }
        }
        // Keying by id lets Compose keep each card's state when the list changes, so ids must be
        // unique within items.
        items(items, key = { it.id }) { dto ->
            ApprovalCard(
                dto = dto,
                review = scope == "review",
                busy = busy,
                onApprove = onApprove,
                onCorrect = onCorrect,
                onReject = onReject,
                onResubmit = onResubmit,
                onWithdraw = onWithdraw,
            )
        }
        // Trailing gap so the last card does not touch the bottom edge.
        item { Spacer(Modifier.height(12.dp)) }
    }
}

/**
 * Title row with a back button. When the user can approve, it adds a review/mine switch, and
 * counts are shown as " · n" suffixes.
 */
@Composable
private fun ApprovalsHeader(
    canApprove: Boolean,
    counts: ApprovalCountsDto,
    colors: EcoColors,
    onBack: () -> Unit,
    scope: String,
    onScope: (String) -> Unit,
) {
    // A count shows only when there is something to count.
    val review = counts.toReview.takeIf { it > 0 }?.let { " · $it" } ?: ""
    // The "mine" count adds pending and rejected. For example, pending 2 and rejected 1 give " ·
    // 3", while 0 and 0 give an empty suffix.
    val mine = (counts.mine.pending + counts.mine.rejected).takeIf { it > 0 }?.let { " · $it" } ?: ""
    Column(
        Modifier.fillMaxWidth().statusBarsPadding()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only approvers get the scope switch; other users see a fixed "Mis envíos" title, and
        // onScope is never called from here.
        if (canApprove) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("‹ Volver", color = colors.accent) }
                Text(
                    text = "Aprobaciones" + review,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The same review suffix appears both in the title and on this segment.
                Segmented(
                    label = "Por aprobar" + review,
                    selected = scope == "review",
                    colors = colors,
                ) { onScope("review") }
                // Selecting a segment only reports the scope string; the highlighted segment
                // follows the scope passed back in.
                Segmented(
                    label = "Mis envíos" + mine,
                    selected = scope == "mine",
                    colors = colors,
                ) { onScope("mine") }
            }
        } else {
            // The non-approver header has no switch, only the back button and the title with the
            // "mine" count.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("‹ Volver", color = colors.accent) }
                Text(
                    "Mis envíos" + mine,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

/**
 * Error banner on a faint danger-tinted background with a retry button.
 */
@Composable
private fun ErrorItem(
    colors: EcoColors,
    error: String,
    onRetry: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .background(colors.danger.copy(alpha = 0.12f), EcoShape.field)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets long messages wrap while the retry button keeps its width.
        Text(
            text = error,
            color = colors.danger,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onRetry) {
            Text("Reintentar", style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Centred placeholder shown while the first load has no items yet.
 */
@Composable
private fun LoadingItem(colors: EcoColors) {
    Text(
        "Cargando…",
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = colors.muted,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Empty-state copy chosen by scope.
 */
@Composable
private fun EmptyScopeItem(
    scope: String,
    colors: EcoColors,
) {
    // Only "mine" gets the submissions text; every other scope value gets the reviewer text.
    val body = if (scope == "mine") {
        "Lo que guardes por Telegram sin Ctrl+Enter también aparece acá. " +
            "Un rechazo te avisa por Telegram y sobrevive si reinstalaste el celular."
    } else {
        "Cuando un ayudante anote algo que no sea de solo ver, aparece acá " +
            "para aprobarlo o pedirle correcciones."
    }
    val title = if (scope == "mine") "Sin envíos" else "Sin cola por ahora"
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(body, color = colors.muted, textAlign = TextAlign.Center)
    }
}

/**
 * One entry card with kind and status tags, signed amount(s), a detail line, author and optional
 * rejection banner, then action buttons that depend on review and on the rejected status.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ApprovalCard(
    dto: ApprovalItemDto,
    review: Boolean,
    busy: Boolean,
    onApprove: (ApprovalItemDto) -> Unit,
    onCorrect: (ApprovalItemDto) -> Unit,
    onReject: (ApprovalItemDto) -> Unit,
    onResubmit: (ApprovalItemDto) -> Unit,
    onWithdraw: (ApprovalItemDto) -> Unit,
) {
    val colors = Eco.colors
    // Only the exact status "REJECTED" counts as rejected; any other status is tagged "Por
    // aprobar".
    val rejected = dto.status == "REJECTED"
    // income sets the "+" sign and the income colour. INCOME is always income, DEBT_PAYMENT only
    // for a RECEIVABLE debt, and DEBT_CREATE only for a PAYABLE debt; a missing debt gives false.
    val income = when (dto.kind) {
        "INCOME" -> true
        "DEBT_PAYMENT" -> dto.debt?.type == "RECEIVABLE"
        "DEBT_CREATE" -> dto.debt?.type == "PAYABLE"
        else -> false
    }

    // A rejected card gets a half-transparent danger border instead of the line colour.
    Column(
        Modifier.fillMaxWidth()
            .background(colors.surface, EcoShape.card)
            .border(1.dp, if (rejected) colors.danger.copy(alpha = 0.5f) else colors.line, EcoShape.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Kind and status tags beside the amount; expenses are not shown in red.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A kind missing from KIND_LABEL is shown as its raw string.
            Tag(KIND_LABEL[dto.kind] ?: dto.kind, colors.muted)
            Spacer(Modifier.size(6.dp))
            Tag(
                if (rejected) "Rechazado" else "Por aprobar",
                if (rejected) colors.danger else colors.warning,
            )
            // The weighted spacer pushes the amount column to the right edge.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // The sign is chosen in order. Income gets "+" even with a target side, an entry
                // with a target gets no sign, and anything else gets "−". For example, EXPENSE
                // with no target shows "−" and TRANSFER shows nothing.
                AmountText(
                    cents = dto.from.amount,
                    currency = dto.from.currency,
                    prefix = when {
                        income -> "+"
                        dto.to != null -> ""
                        else -> "−"
                    },
                    color = if (income) colors.income else colors.text,
                )
                // Entries with a target side show a second, smaller muted line with the received
                // amount and currency.
                dto.to?.let { t ->
                    AmountText(
                        cents = t.amount, currency = t.currency,
                        prefix = "→ ", color = colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Text(dto.description, style = MaterialTheme.typography.titleSmall)
        Text(
            buildString {
                // The detail line starts with the date and source account. It then adds target
                // account, category and debt person only when present, for example "<date> · Caja
                // → Banco".
                append(Dates.label(Dates.localDate(dto.date)))
                append(" · ").append(dto.from.accountName)
                dto.to?.let { append(" → ").append(it.accountName) }
                dto.category?.let { append(" · ").append(it.name) }
                dto.debt?.let { append(" · Deuda: ").append(it.personName) }
            },
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
        // Reviewers see who wrote the entry ("?" when the name is null), while authors see
        // "Enviado". The Telegram suffix appears only for source exactly "telegram".
        Text(
            (if (review) "Anotó ${dto.author.name ?: "?"}" else "Enviado") +
                (if (dto.source == "telegram") " · por Telegram" else ""),
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
        // The rejection banner falls back to "?" for a missing reviewer and to an empty text after
        // the colon for a missing reason.
        if (rejected) {
            Text(
                text = "Rechazado por ${dto.reviewer?.name ?: "?"}: ${dto.rejectionReason ?: ""}",
                style = MaterialTheme.typography.bodySmall,
                color = colors.danger,
                modifier = Modifier.fillMaxWidth()
                    .background(colors.danger.copy(alpha = 0.1f), EcoShape.field)
                    .padding(8.dp),
            )
        }

        // FlowRow wraps the buttons onto a new line on narrow screens.
        FlowRow(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reviewer actions; all three are disabled while busy is true.
            if (review) {
                Primary("Aprobar", busy) { onApprove(dto) }
                Secondary("Corregir", busy) { onCorrect(dto) }
                Secondary("Rechazar", busy, color = colors.danger) { onReject(dto) }
            } else {
                // For authors, both branches open the correction sheet, which in this scope
                // resubmits. A rejected item gets it as the primary action, and a pending one as
                // "Editar".
                if (rejected) Primary("Corregir y reenviar", busy) { onCorrect(dto) }
                else Secondary("Editar", busy) { onCorrect(dto) }
                // Only rejected items offer resubmitting without changes.
                if (rejected) Secondary("Reenviar igual", busy) { onResubmit(dto) }
                // Withdraw is offered for both pending and rejected submissions.
                Secondary("Retirar", busy, color = colors.danger) { onWithdraw(dto) }
            }
        }
    }
}

/**
 * Small bordered label whose border is the text colour at 60% alpha.
 */
@Composable
private fun Tag(text: String, color: Color) {
    Text(
        text = text, color = color, style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.border(1.dp, color.copy(alpha = 0.6f), EcoShape.field)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/**
 * Filled accent button, disabled while busy.
 */
@Composable
private fun Primary(label: String, busy: Boolean, onClick: () -> Unit) {
    val colors = Eco.colors
    Button(
        onClick = onClick, enabled = !busy,
        shape = EcoShape.field,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.accent, contentColor = colors.onAccent,
        ),
    ) { Text(label, style = MaterialTheme.typography.labelLarge) }
}

/**
 * The default text colour is read from the theme at call time. The border stays the line colour
 * whatever the text colour is.
 */
@Composable
private fun Secondary(label: String, busy: Boolean, color: Color = Eco.colors.text, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick, enabled = !busy, shape = EcoShape.field,
        border = BorderStroke(1.dp, Eco.colors.line),
    ) { Text(label, color = color, style = MaterialTheme.typography.labelLarge) }
}

/**
 * Clickable text chip; the accent colour marks the selected one.
 */
@Composable
private fun Segmented(label: String, selected: Boolean, colors: EcoColors, onClick: () -> Unit) {
    // Because clickable comes before padding, the touch area includes the padding.
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium,
        color = if (selected) colors.accent else colors.muted,
        modifier = Modifier
            .border(1.dp, if (selected) colors.accent else colors.line, EcoShape.field)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/**
 * Edit form for one entry: description, amount(s), account and category. Which pickers show
 * depends on whether the entry has a target side or a debt; the current values are handed to
 * ApprovalsRepository.edits on submit.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun CorrectSheet(
    dto: ApprovalItemDto,
    data: EntryData?,
    rates: RateSuggestionDto?,
    review: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (EditRequest?) -> Unit,
) {
    val colors = Eco.colors
    // Field state is initialised from dto when the sheet enters composition and then follows only
    // user input.
    var description by remember { mutableStateOf(dto.description) }
    // Amounts are edited as text produced by centsText and are parsed back to cents by the
    // repository.
    var amount by remember { mutableStateOf(ApprovalsRepository.centsText(dto.from.amount)) }
    // toAmount starts empty when the entry has no target side.
    var toAmount by remember {
        mutableStateOf(dto.to?.let { ApprovalsRepository.centsText(it.amount) } ?: "")
    }
    var accountId by remember { mutableStateOf(dto.from.accountId) }
    // A null categoryId means "Sin categoría".
    var categoryId by remember { mutableStateOf(dto.category?.id) }
    // pair hides the account and category pickers, and debt hides the category picker and excludes
    // CASH accounts.
    val pair = dto.to != null
    val debt = dto.debt != null
    // skipPartiallyExpanded opens the sheet fully instead of at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = EcoShape.sheet,
        containerColor = colors.surface,
    ) {
        // Scrolling keeps long account or category lists reachable, and navigationBarsPadding
        // keeps the button above the system bar.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                if (review) "Corregir y aprobar" else "Corregir",
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = description, onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Descripción") }, shape = EcoShape.field,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = colors.surface, unfocusedContainerColor = colors.surface,
                    focusedBorderColor = colors.accent, unfocusedBorderColor = colors.line,
                ),
            )
            // For EXCHANGE the first field is labelled as the outgoing amount, to pair with the
            // incoming field below.
            OutlinedTextField(
                value = amount, onValueChange = { amount = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(if (dto.kind == "EXCHANGE") "Monto que sale" else "Monto") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = EcoShape.field,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = colors.surface, unfocusedContainerColor = colors.surface,
                    focusedBorderColor = colors.accent, unfocusedBorderColor = colors.line,
                ),
            )
            // Only EXCHANGE can edit the target amount. For other entries with a target, toAmount
            // keeps its initial text.
            if (dto.kind == "EXCHANGE") {
                OutlinedTextField(
                    value = toAmount, onValueChange = { toAmount = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Monto que entra") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = EcoShape.field,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = colors.surface, unfocusedContainerColor = colors.surface,
                        focusedBorderColor = colors.accent, unfocusedBorderColor = colors.line,
                    ),
                )
                // The hint is recomputed on each keystroke from both parsed amounts, the view
                // model's rates and the entry date; a null hint shows nothing.
                dto.to?.let { target ->
                    RateHints.exchange(
                        dto.from.currency, target.currency, rates,
                        ApprovalsRepository.cents(amount), ApprovalsRepository.cents(toAmount),
                        Dates.localDate(dto.date),
                    )?.let { hint ->
                        RateHintLines(hint, target.currency) {
                            // Tapping a suggestion replaces the incoming amount with the suggested
                            // cents as text.
                            toAmount = ApprovalsRepository.centsText(it)
                        }
                    }
                }
            }
            if (!pair) {
                // Without loaded EntryData neither the heading nor the account chips appear.
                data?.let { d ->
                    Text(
                        "CUENTA", style = MaterialTheme.typography.labelSmall,
                        color = colors.muted,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (account in d.accounts) {
                            // Debt entries cannot be moved to an account whose type is "CASH".
                            if (debt && account.type == "CASH") continue
                            // The chip label joins name and currency so same-named accounts in
                            // different currencies can be told apart.
                            Segmented(
                                label = account.name + " · ${account.currency}",
                                selected = account.id == accountId,
                                colors = colors,
                            ) { accountId = account.id }
                        }
                    }
                }
            }
            // Categories apply only to single-account, non-debt entries, and only once data has
            // loaded.
            if (!pair && !debt && data != null) {
                Text(
                    "CATEGORÍA", style = MaterialTheme.typography.labelSmall,
                    color = colors.muted,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (category in data.categories) {
                        Segmented(
                            category.name, selected = category.id == categoryId, colors,
                        ) { categoryId = category.id }
                    }
                    // The "Sin categoría" chip comes last and is selected whenever categoryId is
                    // null.
                    Segmented("Sin categoría", selected = categoryId == null, colors) { categoryId = null }
                }
            }
            // This note is shown only to reviewers, with "el autor" when the author name is null.
            if (review) {
                Text(
                    "Se guarda lo que envió ${dto.author.name ?: "el autor"} y se le avisa de las correcciones.",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                )
            }
            // No validation happens here. Whatever edits returns, including null, goes straight to
            // onSubmit, and the caller closes the sheet.
            Button(
                onClick = {
                    onSubmit(
                        ApprovalsRepository.edits(
                            dto, description, amount, accountId, categoryId, toAmount,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = EcoShape.field,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent, contentColor = colors.onAccent,
                ),
            ) {
                // The button label follows review, matching the approve or resubmit path chosen by
                // the caller.
                Text(
                    if (review) "Aprobar con correcciones" else "Guardar y reenviar",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Confirmation dialog that collects a rejection reason before rejecting.
 */
@Composable
private fun RejectDialog(
    item: ApprovalItemDto,
    onDismiss: () -> Unit,
    onReject: (String) -> Unit,
) {
    val colors = Eco.colors
    // The reason starts empty each time the dialog enters composition.
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rechazar") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${item.author.name ?: "El autor"} verá el motivo y podrá corregirlo y reenviarlo.",
                    color = colors.muted,
                )
                // The confirm button is enabled only when the reason, trimmed of leading and
                // trailing whitespace, has at least three characters. For example, "  ok " trims
                // to 2 and stays disabled, while "caro" enables it.
                OutlinedTextField(
                    value = reason, onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("Motivo") },
                    minLines = 2,
                    shape = EcoShape.field,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onReject(reason) }, enabled = reason.trim().length >= 3) {
                Text("Rechazar")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
