package com.daltaren.ecoghost.data

import java.time.LocalDate

/** Clean, presentation-level movement row (no Retrofit/JSON types). */
data class Movement(
    val id: String,
    val date: LocalDate,
    val description: String,
    val type: String,
    val amount: Long,
    val currency: String,
    val accountName: String,
    val categoryName: String?,
    val categoryIcon: String?,
    val categoryColor: String?,
    val toAccountName: String? = null,
    val toAmount: Long? = null,
    val toCurrency: String? = null,
    val viaTelegram: Boolean = false,
    val status: String = "APPROVED",
    val marketAmount: Long? = null,
    val valuationStatus: String? = null,
    val inTotals: Boolean = false
)
