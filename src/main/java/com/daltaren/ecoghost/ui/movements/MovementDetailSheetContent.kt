/*
 * Chooses the movement detail sheet's body from view model state: the loaded detail first, else a
 * retryable error, else a spinner. Because detail is checked first, an error set after loading
 * goes to the detail view instead of replacing it. Edit and delete only set the caller-owned
 * editing and deleting flags.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.data.MovementsRepository
import com.daltaren.ecoghost.ui.theme.EcoColors

/** Body of [MovementDetailSheet]: spinner / retryable error / loaded detail. */
internal class MovementDetailSheetContent(
    private val viewModel: MovementDetailViewModel,
    private val canEdit: Boolean,
    private val onDismiss: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val colors: EcoColors,
) {
    @Composable
    fun ColumnScope.Content() {
        val detail = viewModel.detail
        when {
            detail != null -> {
                // Editing is offered only when the caller allows it and the repository returns a
                // non-null lock for this transaction.
                val canEditLocked = canEdit && MovementsRepository.lock(detail.tx) != null
                // remember keeps one lambda instance across recompositions; each lambda only flips
                // a shared flag.
                val onEdit = remember { { editing.value = true } }
                val onDelete = remember { { deleting.value = true } }
                MovementDetailContent(
                    detail,
                    canEditLocked,
                    viewModel.busy,
                    viewModel.error,
                    onDismiss,
                    onEdit,
                    onDelete,
                )
            }
            viewModel.error != null -> {
                // Keyed on viewModel so a replaced view model gets a fresh reference to its
                // reload.
                val reload = remember(viewModel) { viewModel::reload }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(viewModel.error!!, color = colors.muted)
                    TextButton(onClick = reload) { Text("Reintentar", color = colors.accent) }
                }
            }
            else -> {
                // With neither detail nor error set, a fixed 240 dp box keeps the sheet from
                // collapsing around the spinner.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(240.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = colors.accent)
                }
            }
        }
    }
}
