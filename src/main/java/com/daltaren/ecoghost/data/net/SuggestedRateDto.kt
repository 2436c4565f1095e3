/*
 * Serializable daily rate record; the source falls back to ELTOQUE when missing from input.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SuggestedRateDto(
    val value: Double,
    val day: String,
    val source: String = "ELTOQUE",
)
