package com.daltaren.ecoghost.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltaren.ecoghost.data.FinanceRepository
import com.daltaren.ecoghost.data.Home
import com.daltaren.ecoghost.data.errorMessage
import com.daltaren.ecoghost.data.net.OrgDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(private val repo: FinanceRepository) : ViewModel() {
    var home by mutableStateOf<Home?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** A pull-to-refresh is running. */
    var refreshing by mutableStateOf(false)
        private set

    private var org: OrgDto? = null
    private var job: Job? = null

    init {
        // A movement was saved, edited or approved elsewhere: the totals shown are stale.
        viewModelScope.launch { repo.changes.collect { org?.let { load(it) } } }
    }

    fun load(org: OrgDto, refresh: Boolean = false) {
        // Another organisation's figures must not stay on screen while the new ones load.
        if (org.id != this.org?.id) home = null
        this.org = org
        refreshing = refresh
        // Only the newest load may write its result.
        job?.cancel()
        job = viewModelScope.launch {
            runCatching { repo.home(org.baseCurrency) }
                .onSuccess { home = it; error = null }
                .onFailure { if (isActive) error = it.errorMessage() }
            if (isActive) refreshing = false
        }
    }
}
