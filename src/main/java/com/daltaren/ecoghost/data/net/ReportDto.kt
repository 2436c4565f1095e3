/*
 * Holds a serializable currency report with monthly income, expense and net figures,
 * foreign-exchange amounts, counters and patrimony totals.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * Only currency is required when decoding, and every other field falls back to its default: zero
 * or PatrimonyTotalsDto().
 */
@Serializable
data class ReportDto(
    val currency: String,
    val monthIncome: Long = 0,
    val monthExpense: Long = 0,
    val net: Long = 0,
    val fxResult: Long = 0,
    val fxExchange: Long = 0,
    val fxHolding: Long = 0,
    val incomplete: Int = 0,
    val estimates: Int = 0,
    val patrimony: PatrimonyTotalsDto = PatrimonyTotalsDto(),
)
