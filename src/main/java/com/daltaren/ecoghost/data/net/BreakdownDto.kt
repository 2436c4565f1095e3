/*
 * Holds a serializable breakdown payload; every field has a default, so absent keys decode to null
 * or an empty parts list.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BreakdownDto(
    val reportAmount: Long? = null,
    val marketAmount: Long? = null,
    val status: String? = null,
    val fxResult: Long? = null,
    val fxExchange: Long? = null,
    val fxHolding: Long? = null,
    val parts: List<BreakdownPartDto> = emptyList(),
)
