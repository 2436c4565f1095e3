/*
 * Holds the Compose state of a money-entry form that either creates a new movement or edits an
 * existing one. open resets every field and loads the catalog for an organization, prefilling the
 * form when a transaction is given. change and key then update the form, and change may fetch
 * exchange rates. save sends a full draft through EntryRepository, while saveEdit sends only the
 * computed differences through MovementsRepository. Both save paths do nothing until the catalog
 * has loaded into data.
 */
package com.daltaren.ecoghost.ui.entry

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.daltaren.ecoghost.data.AmountInput
import com.daltaren.ecoghost.data.Draft
import com.daltaren.ecoghost.data.EditLock
import com.daltaren.ecoghost.data.EntryData
import com.daltaren.ecoghost.data.EntryRepository
import com.daltaren.ecoghost.data.EntryType
import com.daltaren.ecoghost.data.Money
import com.daltaren.ecoghost.data.MovementsRepository
import com.daltaren.ecoghost.data.errorMessage
import com.daltaren.ecoghost.data.net.RateSuggestionDto
import com.daltaren.ecoghost.data.net.TransactionDto

import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@HiltViewModel
class EntryViewModel @Inject constructor(
    private val repo: EntryRepository,
    private val movements: MovementsRepository,
) : ViewModel() {

    var data by mutableStateOf<EntryData?>(null)
        private set
    var form by mutableStateOf(EntryForm())
        private set
    var loadError by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var saved by mutableStateOf<String?>(null)
        private set
    var saving by mutableStateOf(false)
        private set
    var rates by mutableStateOf<RateSuggestionDto?>(null)
        private set

    /** Non-null cuando el formulario edita un movimiento existente. */
    var editing by mutableStateOf<TransactionDto?>(null)
        private set
    var lock by mutableStateOf<EditLock?>(null)
        private set

    /**
     * Date of the last rate request; loadRates uses it to skip repeat requests and to drop stale
     * responses.
     */
    private var ratesDay: LocalDate? = null
    /**
     * Draft as first loaded for editing; saveEdit diffs against it and returns early while it is
     * null.
     */
    private var original: Draft? = null

    /**
     * Carga el catálogo. Con [tx] prepara la edición de ese movimiento
     * y precarga el formulario con sus datos.
     */
    fun open(orgId: String, tx: TransactionDto? = null) {
        // Se descarta el catálogo previo al entrar o salir de una edición.
        if (tx != null || editing != null) data = null
        form = EntryForm()
        error = null
        saved = null
        loadError = null
        rates = null
        ratesDay = null
        editing = tx
        lock = tx?.let { MovementsRepository.lock(it) }
        original = null
        viewModelScope.launch {
            runCatching { repo.load(orgId) }
                .onSuccess { catalog ->
                    if (tx == null) {
                        data = catalog
                        form = form.copy(
                            // Sugerir la cuenta preferida.
                            accountId = catalog.preferredAccountId,
                        )
                    } else {
                        data = MovementsRepository.forEditing(catalog, tx)
                        form = EntryForm.of(tx)
                        // Taken after the form is filled from tx, so saveEdit compares against the
                        // transaction's own values.
                        original = form.draft()
                        // Called here because change is not invoked on open, and the edited
                        // movement may be a cross-currency transfer.
                        loadRates()
                    }
                }
                .onFailure { loadError = it.errorMessage() }
        }
    }

    fun change(f: EntryForm) {
        form = f
        error = null
        // Fetches only when the date differs from ratesDay: editing just the amount on the same
        // date never refetches.
        loadRates()
    }

    /** Trae las tasas del día para una transferencia entre monedas distintas. */
    private fun loadRates() {
        val catalog = data?.accounts ?: return
        val from = catalog.firstOrNull { it.id == form.accountId } ?: return
        val to = catalog.firstOrNull { it.id == form.toAccountId } ?: return
        // Returns silently if either account is unset or absent from the catalog, or if both share
        // a currency.
        if (form.type != EntryType.TRANSFER || from.currency == to.currency) return
        val day = form.date
        if (ratesDay == day) return
        ratesDay = day
        // Cleared so rates from the previous date are not shown while the new request runs.
        rates = null
        viewModelScope.launch {
            val result = repo.rates(day)
            // Evita pisar la respuesta si la fecha cambió mientras cargaba.
            if (ratesDay == day) rates = result
        }
    }

    /** Recibe una tecla del teclado numérico y la aplica al monto que se está escribiendo. */
    fun key(k: Char) {
        // typingTo decides whether the key goes to the destination amount or to the main amount.
        form =
            if (form.typingTo) form.copy(toAmount = AmountInput.press(form.toAmount, k))
            else form.copy(amount = AmountInput.press(form.amount, k))
        error = null
        // Clears the confirmation from the last save once the user starts the next entry.
        saved = null
    }

    fun save(orgId: String, again: Boolean, onDone: (String) -> Unit) {
        val catalog = data ?: return
        val draft = form.draft()
        // A non-null result is the error message; returning here leaves saving false and starts no
        // request.
        EntryRepository.missing(draft, catalog)?.let { error = it; return }
        saving = true
        error = null
        viewModelScope.launch {
            runCatching { repo.save(orgId, draft, catalog) }
                .onSuccess { approval ->
                    val message = savedMessage(draft, catalog, approval == "PENDING")
                    // With again, the screen stays open, form.next() prepares another entry, and
                    // the message is shown through saved; otherwise it goes to the caller.
                    if (again) {
                        form = form.next()
                        saved = message
                    } else {
                        onDone(message)
                    }
                }
                .onFailure { error = it.errorMessage() }
            // Runs after either outcome because runCatching absorbs the exception.
            saving = false
        }
    }

    /**
     * Guarda los cambios del movimiento en edición.
     */
    fun saveEdit(onDone: (String) -> Unit) {
        val catalog = data ?: return
        val tx = editing ?: return
        val base = original ?: return
        val draft = form.draft()
        EntryRepository.missing(draft, catalog)?.let { error = it; return }
        val changes: JsonObject? = MovementsRepository.edits(base, draft, catalog)
        // A null result means nothing to send, so onDone is called without any network request.
        if (changes == null) {
            onDone("Sin cambios")
            return
        }
        saving = true
        error = null
        viewModelScope.launch {
            runCatching { movements.update(tx.id, changes) }
                .onSuccess { onDone("Cambios guardados · ${it.description}") }
                .onFailure { error = it.errorMessage() }
            saving = false
        }
    }

    private fun savedMessage(d: Draft, catalog: EntryData, pending: Boolean): String {
        val req = EntryRepository.request(d, catalog)
        val account = catalog.accounts.first { it.id == d.accountId }
        // Uses the request's type rather than the draft's, so a draft built as a transfer can be
        // reported as "Cambio" when the request is an EXCHANGE.
        val kind = when (req.type) {
            "EXCHANGE" -> "Cambio"
            "TRANSFER" -> "Transferencia"
            else -> d.type.label
        }
        val label = if (pending) "enviado · pendiente de aprobación" else "guardado"
        // The amount comes from the draft and the currency from the source account, giving text
        // like "Transferencia guardado · description · amount currency".
        return "$kind $label · ${req.description} · ${Money.format(d.amount)} ${account.currency}"
    }
}
