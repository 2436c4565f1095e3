/*
 * Serializable lot record where origin and day are required, while description, rate and
 * marketRate may be absent and then default to null.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BreakdownLotDto(
    val origin: String,
    val day: String,
    val description: String? = null,
    val rate: Double? = null,
    val marketRate: Double? = null,
)
