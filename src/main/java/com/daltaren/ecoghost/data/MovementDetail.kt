package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.BreakdownDto
import com.daltaren.ecoghost.data.net.HistoryEntryDto
import com.daltaren.ecoghost.data.net.TransactionDto

/**
 * Full detail of one movement: the transaction row, its history and the
 * optional breakdown.
 */
data class MovementDetail(
    val tx: TransactionDto,
    val history: List<HistoryEntryDto>,
    val breakdown: BreakdownDto?,
    val reportCurrency: String?,
)
