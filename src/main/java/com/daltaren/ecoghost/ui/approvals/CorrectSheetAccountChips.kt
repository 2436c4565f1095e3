/*
 * Draws one selectable chip per account for the correction sheet. A tap writes that account's id
 * into the shared accountId state, and the same state decides which chip shows as selected.
 */
package com.daltaren.ecoghost.ui.approvals

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daltaren.ecoghost.data.EntryData
import com.daltaren.ecoghost.data.net.ApprovalItemDto
import com.daltaren.ecoghost.ui.common.accountIcon
import com.daltaren.ecoghost.ui.entry.EcoChip

private class CorrectSheetAccountChips(
    private val entryData: EntryData,
    private val item: ApprovalItemDto,
    private val debt: Boolean,
    private val accountId: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // When debt is true, only accounts in item.from's currency are offered; otherwise every
        // account is. If accountId holds an id that was filtered out, no chip shows as selected.
        entryData.accounts.filter { it.currency == item.from.currency || !debt }.forEach { account ->
            EcoChip(account.name, accountId.value == account.id, icon = accountIcon(account.type)) { accountId.value = account.id }
        }
    }
}
