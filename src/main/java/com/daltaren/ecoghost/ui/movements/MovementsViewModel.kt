/*
 * Keeps a paged, filterable list of one organization's movements and exposes it as Compose state.
 * open() resets the filter, reloads the list, and separately fetches the valuation currency, the
 * accounts and the category groups. applyFilter() reloads at once, or after a 350 ms pause when
 * only the search text changed. refresh() bumps a generation counter, clears paging and starts
 * both the summary and the first page. Coroutines compare their captured generation with the
 * current one and drop results from an older refresh.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltaren.ecoghost.data.CategoryGroup
import com.daltaren.ecoghost.data.FinanceRepository
import com.daltaren.ecoghost.data.Movement
import com.daltaren.ecoghost.data.MovementFilter
import com.daltaren.ecoghost.data.MovementFilters
import com.daltaren.ecoghost.data.errorMessage
import com.daltaren.ecoghost.data.net.AccountDto
import com.daltaren.ecoghost.data.net.EcoApi
import com.daltaren.ecoghost.data.net.SummaryDto
import com.daltaren.ecoghost.data.net.TransactionDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class MovementsViewModel @Inject constructor(
    private val api: EcoApi,
    repo: FinanceRepository,
) : ViewModel() {
    /**
     * All pages fetched so far, in order; items is rebuilt from the whole list after each page.
     */
    private val raw = mutableListOf<TransactionDto>()
    /**
     * Generation of the current refresh, captured by each request to detect stale results.
     */
    private var gen = 0
    private var page = 0
    private var org: String? = null
    private var typing: Job? = null
    var items by mutableStateOf<List<Movement>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var end by mutableStateOf(false)
        private set

    // Filtros + datos para los selectores (se nutren al abrir la org).
    var filter by mutableStateOf(MovementFilter())
        private set
    var summary by mutableStateOf<SummaryDto?>(null)
        private set
    var accounts by mutableStateOf<List<AccountDto>>(emptyList())
        private set
    var groups by mutableStateOf<List<CategoryGroup>>(emptyList())
        private set
    /** Moneda de reporte o null si la valoración no está activa. */
    var reportCurrency by mutableStateOf<String?>(null)
        private set

    /**
     * Launched in viewModelScope, so this work is cancelled when the view model is cleared.
     */
    init { viewModelScope.launch { repo.refreshOnChanges(this@MovementsViewModel) } }

    fun open(orgId: String) {
        // Reopening the same org is a no-op, so the loaded pages and filter survive.
        if (org == orgId) return
        org = orgId
        filter = MovementFilter()
        refresh()
        viewModelScope.launch {
            val st = runCatching { api.valuationStatus() }.getOrNull()
            reportCurrency = if (st?.enabled == true) st.reportCurrency else null
        }
        // Cuentas con las activas primero; catálogo de categorías agrupado.
        viewModelScope.launch {
            accounts = runCatching { api.accounts() }.getOrDefault(emptyList()).sortedBy { !it.isActive }
        }
        viewModelScope.launch {
            groups = runCatching { MovementFilters.groups(api.categories()) }.getOrDefault(emptyList())
        }
    }

    /** Aplica filtros. La búsqueda textual se debounce ~350 ms; el resto dispara ya. */
    fun applyFilter(f: MovementFilter) {
        // Comparing with search blanked tells a search-only edit apart: changing "caf" to "cafe"
        // is debounced, changing the type reloads immediately.
        val prevNonSearch = filter.copy(search = "")
        val newNonSearch = f.copy(search = "")
        filter = f
        // Cancels any pending debounced refresh so an older search cannot reload after this one.
        typing?.cancel()
        if (newNonSearch == prevNonSearch) {
            typing = viewModelScope.launch { delay(350); refresh() }
        } else {
            refresh()
        }
    }

    fun refresh() {
        gen++; raw.clear(); page = 0; end = false
        // Clearing loading lets more() below start even while an old-generation request is in
        // flight; that request neither publishes items nor resets loading.
        items = emptyList(); loading = false; error = null
        loadSummary()
        more()
    }

    private fun loadSummary() {
        // Without an active filter no summary is requested.
        if (!filter.isActive()) { summary = null; return }
        val my = gen
        val q = MovementFilters.query(filter, groups)
        viewModelScope.launch {
            val s = runCatching { api.summary(q.from, q.to, q.type, q.accountId, q.categoryId, q.status, q.search) }.getOrNull()
            if (my == gen) summary = s          // descarta si el filtro cambió a mitad
        }
    }

    fun more() {
        if (loading || end) return
        loading = true
        val my = gen
        val q = MovementFilters.query(filter, groups)
        viewModelScope.launch {
            runCatching {
                // Pages are requested 1-based, while page counts the pages already appended.
                api.transactions(PAGE, page + 1, from = q.from, to = q.to, type = q.type, accountId = q.accountId,
                    categoryId = q.categoryId, status = q.status, search = q.search).data
            }.onSuccess {
                if (my != gen) return@onSuccess
                // A page shorter than 40 marks the end; for example, 40 rows lead to a later
                // request for page 2, while 12 rows stop paging.
                page++; end = it.size < PAGE
                raw += it; items = FinanceRepository.movements(raw); error = null
            }.onFailure {
                if (my == gen) error = it.errorMessage()
            }
            // Only the current generation clears loading; a stale request leaves it to the newer
            // one.
            if (my == gen) loading = false
        }
    }

    private companion object { const val PAGE = 40 }
}
