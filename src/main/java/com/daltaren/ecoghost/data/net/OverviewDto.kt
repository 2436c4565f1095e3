/*
 * Holds a decoded overview payload: keyed totals, per-account balances, monthly income and
 * expense, pending debts, approval counts, and an optional report.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes payloads that omit any field; an
 * absent report stays null.
 */
@Serializable
data class OverviewDto(
    val totalBalance: Map<String, Long> = emptyMap(),
    val accountBalances: List<AccountBalanceDto> = emptyList(),
    val monthIncome: Map<String, Long> = emptyMap(),
    val monthExpense: Map<String, Long> = emptyMap(),
    val pendingDebtsReceivable: Map<String, Long> = emptyMap(),
    val pendingDebtsPayable: Map<String, Long> = emptyMap(),
    val pending: ApprovalCountsDto = ApprovalCountsDto(),
    val report: ReportDto? = null,
)
