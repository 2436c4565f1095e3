/*
 * Renders one EcoChip per child category of the group, accenting the child whose id equals the
 * filter's categoryId, and reports a tapped child's id through onPick.
 */
package com.daltaren.ecoghost.ui.movements

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.daltaren.ecoghost.data.CategoryGroup
import com.daltaren.ecoghost.data.MovementFilter
import com.daltaren.ecoghost.ui.entry.EcoChip

/** Chips de las categorías hijas de [group]; marca la de [MovementFilter.categoryId]. */
class CategoryFilterChips(
    private val group: CategoryGroup,
    private val filter: MovementFilter,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        for (c in group.children) {
            // The click lambda is remembered per onPick and child, so recomposition reuses it
            // until either changes.
            EcoChip(
                label = c.name,
                accent = filter.categoryId == c.id,
                onClick = remember(onPick, c) { { onPick(c.id) } },
            )
        }
    }
}
