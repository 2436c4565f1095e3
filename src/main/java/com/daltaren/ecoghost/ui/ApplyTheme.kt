/*
 * Suspends while the session store saves the chosen theme mode.
 */
package com.daltaren.ecoghost.ui

import com.daltaren.ecoghost.data.session.SessionStore
import com.daltaren.ecoghost.ui.theme.ThemeMode

internal suspend fun applyTheme(store: SessionStore, mode: ThemeMode) = store.saveTheme(mode)
