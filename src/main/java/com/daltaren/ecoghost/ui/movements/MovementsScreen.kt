/*
 * Shows the movements list for one organization. MovementsScreen opens the view model for the
 * given orgId and passes its state and callbacks into the stateless MovementsContent.
 * MovementsContent draws a header with a search field that can be shown or hidden, plus filter
 * chips, above a pull-to-refresh lazy list. The list can hold a summary, an error row, movements
 * under day headers, a loading row and an empty state. Filter edits go back through onFilter.
 * Paging runs from scroll position, which calls onMore near the end of the list.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.daltaren.ecoghost.data.CategoryGroup
import com.daltaren.ecoghost.data.Movement
import com.daltaren.ecoghost.data.MovementFilter
import com.daltaren.ecoghost.data.net.AccountDto
import com.daltaren.ecoghost.data.net.SummaryDto
import com.daltaren.ecoghost.ui.theme.Eco

/** Movimientos — lista paginada por API + búsqueda + chips de filtro. */
@Composable
fun MovementsScreen(
    orgId: String,
    showFilters: Boolean,
    vm: MovementsViewModel = hiltViewModel(),
    onOpen: (String) -> Unit,
) {
    // Keyed on orgId, so vm.open runs again only when the organization changes, not on every
    // recomposition.
    LaunchedEffect(orgId) { vm.open(orgId) }
    MovementsContent(
        vm.items,
        vm.filter,
        vm.summary,
        vm.loading,
        vm.end,
        vm.error,
        vm.reportCurrency,
        vm.accounts,
        vm.groups,
        showFilters,
        vm::applyFilter,
        onOpen,
        vm::more,
        vm::refresh,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovementsContent(
    items: List<Movement>,
    filter: MovementFilter,
    summary: SummaryDto?,
    loading: Boolean,
    end: Boolean,
    error: String?,
    reportCurrency: String?,
    accounts: List<AccountDto>,
    groups: List<CategoryGroup>,
    showFilters: Boolean,
    onFilter: (MovementFilter) -> Unit,
    onOpen: (String) -> Unit,
    onMore: () -> Unit,
    onRefresh: () -> Unit,
) {
    val colors = Eco.colors
    // Starts open when the incoming filter already has a search term, and survives configuration
    // changes. Because it is only initialized once, later filter changes do not toggle it.
    var searching by rememberSaveable { mutableStateOf(filter.search.isNotEmpty()) }

    // The counts in nearEnd include every row: the summary, error, day headers and loading rows as
    // well as the movements. For example, with 40 rows and last visible index 35, 35 >= 35
    // triggers. On an empty list, 0 >= -5 is also true.
    val listState = rememberLazyListState()
    // Pide la siguiente página cuando el último elemento visible está a 5 o menos del final.
    val nearEnd = remember { derivedStateOf { val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0; last >= listState.layoutInfo.totalItemsCount - 5 } }
    // Keyed on the boolean, so onMore fires only when nearEnd flips to true. If a page loads and
    // the list stays near the end, no second call happens until the value goes false and true
    // again.
    LaunchedEffect(nearEnd.value) { if (nearEnd.value) onMore() }
    // Vuelve arriba al cambiar el filtro.
    LaunchedEffect(filter) { listState.scrollToItem(0) }

    // Agrupa por día conservando el orden de la lista.
    val groupsByDay = items.groupBy { it.date }
    // The key of the final day group in list order, passed to every dayGroup together with end.
    val lastDay = groupsByDay.keys.lastOrNull()

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Cabecera: título + búsqueda.
            Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Movimientos", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                if (!searching) {
                    IconButton(onClick = { searching = true }) { Icon(Icons.Outlined.Search, contentDescription = "Buscar", tint = colors.text) }
                }
            }
            if (searching) {
                // Closing the search hides the field and sends a filter update only if a term was
                // set, so an empty search causes no reload.
                SearchField(filter.search, { onFilter(filter.copy(search = it)) }, { searching = false; if (filter.search.isNotEmpty()) onFilter(filter.copy(search = "")) })
                Spacer(Modifier.padding(top = 8.dp))
            }
            FilterChips(filter, accounts, groups, showFilters, onFilter)
        }

        // The refresh spinner shows only when items are already on screen; the first load relies
        // on the in-list loadingIndicator instead.
        PullToRefreshBox(
            isRefreshing = loading && items.isNotEmpty(),
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            ) {
                // Resumen agregado cuando hay filtros activos.
                if (filter.isActive() && summary != null && summary.count > 0) {
                    // Shown only for an active filter whose summary reports at least one matching
                    // movement.
                    item(key = "summary") { summarySection(summary, filter, { searching = true }, onFilter) }
                }

                if (error != null) {
                    // The error row's action reuses onMore, which is the view model's more.
                    item { errorSection(colors, error, onMore) }
                }

                // groupBy keeps days in order of first appearance. Each day header is keyed with a
                // "d" prefix so it cannot clash with movement id keys. Duplicate movement ids
                // would give duplicate LazyColumn keys.
                groupsByDay.forEach { (date, dayItems) ->
                    item(key = "d$date") { dayGroup(date, colors, lastDay, end, dayItems) }
                    items(dayItems, key = { it.id }) { movement ->
                        movementRow(movement, colors, onOpen, reportCurrency)
                    }
                }

                if (loading) {
                    item {
                        loadingIndicator(colors)
                    }
                }

                // The empty state needs all three conditions, so it never appears together with
                // the loading row or the error row.
                if (!loading && items.isEmpty() && error == null) {
                    item {
                        emptyState(filter, colors, { searching = true }, onFilter)
                    }
                }
            }
        }
    }
}
