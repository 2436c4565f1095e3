/*
 * Serializable day of suggested rates keyed by string; absent rates decode as an empty map.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RateSuggestionDto(
    val day: String,
    val rates: Map<String, SuggestedRateDto> = emptyMap(),
)
