package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.ApprovalCountsDto
import com.daltaren.ecoghost.data.net.ReportDto

/** Everything the Home screen shows; amounts are cents keyed by currency where several may apply. */
data class Home(
    val baseCurrency: String,
    val totals: Map<String, Long>,
    val accounts: List<Account>,
    val monthIncome: Long,
    val monthExpense: Long,
    val receivable: Map<String, Long>,
    val payable: Map<String, Long>,
    val recent: List<Movement>,
    val pending: ApprovalCountsDto,
    val report: ReportDto?,
)
