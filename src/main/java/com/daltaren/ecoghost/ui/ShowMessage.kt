/*
 * Shows a snackbar with the given text, suspending until it is dismissed.
 */
package com.daltaren.ecoghost.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMessage(state: SnackbarHostState, msg: String) {
  state.showSnackbar(msg)
}
