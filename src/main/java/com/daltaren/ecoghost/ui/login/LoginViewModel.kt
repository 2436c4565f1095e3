package com.daltaren.ecoghost.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltaren.ecoghost.data.AuthRepository
import com.daltaren.ecoghost.data.errorMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(private val auth: AuthRepository) : ViewModel() {
    var email by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set

    /** A login is in flight. */
    var busy by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    fun onEmail(value: String) {
        email = value
        error = null
    }

    fun onPassword(value: String) {
        password = value
        error = null
    }

    /**
     * On success AuthRepository's session changes and AppRoot leaves this screen. The view model
     * outlives the session, so the password is dropped then: after logging out it isn't filled in.
     */
    fun login() {
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            runCatching { auth.login(email, password) }
                .onSuccess { password = "" }
                .onFailure { error = it.errorMessage() }
            busy = false
        }
    }
}
