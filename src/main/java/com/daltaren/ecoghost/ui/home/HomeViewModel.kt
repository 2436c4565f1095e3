package com.daltaren.ecoghost.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltaren.ecoghost.data.AuthRepository
import com.daltaren.ecoghost.data.FinanceRepository
import com.daltaren.ecoghost.data.Home
import com.daltaren.ecoghost.data.Session
import com.daltaren.ecoghost.data.errorMessage
import com.daltaren.ecoghost.data.net.OrgDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val repo: FinanceRepository,
    auth: AuthRepository,
) : ViewModel() {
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
        // The activity keeps this view model past the session: once it ends, nothing of this user's
        // Home may stay, nor may a load still running write it, so the next user starts empty.
        viewModelScope.launch {
            auth.session.collect {
                if (it != Session.LoggedOut) return@collect
                job?.cancel()
                org = null
                home = null
                error = null
                refreshing = false
            }
        }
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
