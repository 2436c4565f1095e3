/*
 * Builds the top of the approvals list, with a back button and title, a summary line and, for
 * users who can approve, a scope switch. The summary and the switch both read the same counts.
 * scope and onScope pass straight through to ApprovalScopeSegments, and the header keeps no
 * selection state itself. The invoke operator is a LazyItemScope extension, so it renders as an
 * item of a lazy list.
 */
package com.daltaren.ecoghost.ui.approvals

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.data.net.ApprovalCountsDto
import com.daltaren.ecoghost.ui.theme.EcoColors

private class ApprovalsHeader(
    private val canApprove: Boolean,
    private val counts: ApprovalCountsDto,
    private val c: EcoColors,
    private val onBack: () -> Unit,
    private val scope: String,
    private val onScope: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The content block is empty, so the button shows no icon or label; a tap only runs
            // onBack.
            IconButton(onClick = onBack) { /* Back */ }
            Text("Aprobaciones", style = MaterialTheme.typography.headlineMedium)
        }
        // With toReview 3 a reviewer sees "3 por revisar · …"; with pending 2 and rejected 1
        // anyone else sees "2 esperando · 1 rechazados".
        Text(
            if (canApprove) "${counts.toReview} por revisar · solo cuenta lo aprobado"
            else "${counts.mine.pending} esperando · ${counts.mine.rejected} rechazados",
            color = c.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (canApprove) {
            // "review" and "mine" are the scope values. The mine label sums pending and rejected,
            // so 2 and 1 show as "Mis envíos (3)". Users without canApprove get no switch here.
            val segments = ApprovalScopeSegments(
                options = listOf("review" to "Por revisar (${counts.toReview})", "mine" to "Mis envíos (${counts.mine.pending + counts.mine.rejected})"),
                scope = scope,
                onScope = onScope,
                c = c,
            )
            SingleChoiceSegmentedButtonRow(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            ) {
                // with(segments) brings the instance into scope so its extension invoke runs with
                // this row's SingleChoiceSegmentedButtonRowScope as receiver.
                with(segments) { invoke() }
            }
        }
    }
}
