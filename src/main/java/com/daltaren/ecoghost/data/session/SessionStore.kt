package com.daltaren.ecoghost.data.session

import android.content.Context
import com.daltaren.ecoghost.data.net.Tokens
import com.daltaren.ecoghost.ui.theme.ThemeMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tokens, the chosen organisation and the theme, kept in SharedPreferences so they survive a
 * restart. Reads come from the preferences' memory copy, so OkHttp threads may call them too.
 */
@Singleton
class SessionStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString(ACCESS, null)
    val refreshToken: String? get() = prefs.getString(REFRESH, null)

    var orgId: String?
        get() = prefs.getString(ORG, null)
        set(value) = prefs.edit().putString(ORG, value).apply()

    private val _theme = MutableStateFlow(
        ThemeMode.entries.firstOrNull { it.name == prefs.getString(THEME, null) } ?: ThemeMode.SYSTEM,
    )
    val theme: StateFlow<ThemeMode> = _theme

    fun saveTokens(tokens: Tokens) {
        prefs.edit().putString(ACCESS, tokens.accessToken).putString(REFRESH, tokens.refreshToken).apply()
    }

    fun saveTheme(mode: ThemeMode) {
        prefs.edit().putString(THEME, mode.name).apply()
        _theme.value = mode
    }

    /** Forgets the session; the theme is the device's, so it stays. */
    fun clear() {
        prefs.edit().remove(ACCESS).remove(REFRESH).remove(ORG).apply()
    }

    private companion object {
        const val ACCESS = "accessToken"
        const val REFRESH = "refreshToken"
        const val ORG = "orgId"
        const val THEME = "theme"
    }
}
