package com.daltaren.ecoghost

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.daltaren.ecoghost.data.AuthRepository
import com.daltaren.ecoghost.data.Session
import com.daltaren.ecoghost.data.session.SessionStore
import com.daltaren.ecoghost.ui.AppRoot
import com.daltaren.ecoghost.ui.theme.EcoTheme
import com.daltaren.ecoghost.update.UpdatePrompt
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var auth: AuthRepository
    @Inject lateinit var store: SessionStore

    /** The plain client (NetworkModule): the update check needs no session. */
    @Inject lateinit var client: OkHttpClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session outlives a recreated activity; only a fresh process has to restore it.
        if (auth.session.value == Session.Loading) lifecycleScope.launch { auth.restore() }
        setContent {
            // Observed, so a theme picked in More shows at once.
            val theme by store.theme.collectAsState()
            EcoTheme(theme) {
                AppRoot(auth, store, theme)
                UpdatePrompt(client)
            }
        }
    }
}
