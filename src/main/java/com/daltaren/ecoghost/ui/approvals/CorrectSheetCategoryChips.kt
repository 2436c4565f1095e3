/*
 * Lists category chips for the item's kind. A tap stores that category's id in the shared
 * categoryId state, which also decides the highlighted chip.
 */
package com.daltaren.ecoghost.ui.approvals

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daltaren.ecoghost.data.EntryData
import com.daltaren.ecoghost.data.net.ApprovalItemDto
import com.daltaren.ecoghost.ui.entry.EcoChip

private class CorrectSheetCategoryChips(
    private val entryData: EntryData,
    private val item: ApprovalItemDto,
    private val categoryId: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Each group offers its children. A group with no children offers its root instead, so it
        // stays pickable, while roots of groups that have children are not offered.
        entryData.groupsFor(item.kind).flatMap { it.children.ifEmpty { listOf(it.root) } }.forEach { category ->
            EcoChip(category.name, categoryId.value == category.id) { categoryId.value = category.id }
        }
    }
}
