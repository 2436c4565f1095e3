/*
 * Serializable summary in which every field defaults to empty, zero or null when missing from
 * input.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SummaryDto(
    val income: Map<String, Long> = emptyMap(),
    val expense: Map<String, Long> = emptyMap(),
    val count: Int = 0,
    val report: SummaryReportDto? = null,
)
