package com.daltaren.ecoghost.ui.approvals

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltaren.ecoghost.data.ApprovalsRepository
import com.daltaren.ecoghost.data.Dates
import com.daltaren.ecoghost.data.EntryData
import com.daltaren.ecoghost.data.EntryRepository
import com.daltaren.ecoghost.data.errorMessage
import com.daltaren.ecoghost.data.net.ApprovalCountsDto
import com.daltaren.ecoghost.data.net.ApprovalItemDto
import com.daltaren.ecoghost.data.net.RateSuggestionDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/** La cola de aprobaciones: "review" (lo que espera a quien aprueba) o "mine" (los envíos propios). */
@HiltViewModel
class ApprovalsViewModel @Inject constructor(
    private val repo: ApprovalsRepository,
    private val entries: EntryRepository,
) : ViewModel() {
    /** Bumped by every refresh so that an older list, of another scope, is dropped. */
    private var gen = 0

    var scope by mutableStateOf("mine")
        private set
    var items by mutableStateOf<List<ApprovalItemDto>>(emptyList())
        private set
    var counts by mutableStateOf(ApprovalCountsDto())
        private set
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** Cuentas y categorías para corregir. */
    var data by mutableStateOf<EntryData?>(null)
        private set
    /** Tasas del día del cambio que se corrige. */
    var rates by mutableStateOf<RateSuggestionDto?>(null)
        private set

    fun open(orgId: String, canApprove: Boolean) {
        scope = if (canApprove) "review" else "mine"
        items = emptyList()
        refresh()
        viewModelScope.launch { data = runCatching { entries.load(orgId) }.getOrNull() }
    }

    fun changeScope(s: String) {
        if (s == scope) return
        scope = s
        items = emptyList()
        refresh()
    }

    fun refresh() {
        val my = ++gen
        loading = true
        error = null
        viewModelScope.launch {
            runCatching { repo.list(scope) }
                .onSuccess { if (my == gen) { items = it.data; counts = it.counts } }
                .onFailure { if (my == gen) error = it.errorMessage() }
            if (my == gen) loading = false
        }
    }

    /** Runs one approvals action; on success the list reloads and [message] goes to [onMessage]. */
    fun act(message: String, onMessage: (String) -> Unit, action: suspend ApprovalsRepository.() -> Unit) {
        busy = true
        error = null
        viewModelScope.launch {
            runCatching { repo.action() }
                .onSuccess { refresh(); onMessage(message) }
                .onFailure { error = it.errorMessage() }
            busy = false
        }
    }

    /** The day's rates for an exchange being corrected; other kinds need none. */
    fun loadRates(item: ApprovalItemDto) {
        rates = null
        if (item.kind != "EXCHANGE") return
        viewModelScope.launch { rates = entries.rates(Dates.localDate(item.date)) }
    }
}
