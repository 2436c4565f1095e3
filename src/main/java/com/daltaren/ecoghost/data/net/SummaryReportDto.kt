/*
 * Serializable report; absent income, expense and incomplete fields decode as zero.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SummaryReportDto(
    val currency: String,
    val income: Long = 0,
    val expense: Long = 0,
    val incomplete: Int = 0,
)
