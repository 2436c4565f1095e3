/*
 * Renders one segmented button per option inside a single-choice segmented row, marking the option
 * whose value equals scope as selected and reporting taps through onScope. It holds no selection
 * state of its own, so the caller must recompose it with the new scope for the highlight to move.
 * The invoke operator is an extension on SingleChoiceSegmentedButtonRowScope, so it can only run
 * inside such a row.
 */
package com.daltaren.ecoghost.ui.approvals

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltaren.ecoghost.ui.theme.EcoColors
import com.daltaren.ecoghost.ui.theme.EcoShape

/**
 * Each pair's first part is the value compared with scope and passed to onScope; the second part
 * is the visible label.
 */
internal class ApprovalScopeSegments(
    private val options: List<Pair<String, String>>,
    private val scope: String,
    private val onScope: (String) -> Unit,
    private val c: EcoColors,
) {
    @Composable
    operator fun SingleChoiceSegmentedButtonRowScope.invoke() {
        options.forEachIndexed { index, (value, text) ->
            SegmentedButton(
                selected = scope == value,
                onClick = { onScope(value) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size, EcoShape.field),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = c.accentSoft,
                    activeContentColor = c.accent,
                    activeBorderColor = c.line,
                    inactiveContainerColor = c.surface,
                    inactiveContentColor = c.text,
                    inactiveBorderColor = c.line,
                ),
                // Segments show no selection icon
                icon = {},
                label = { Text(text) },
            )
        }
    }
}
