/*
 * Serializable part record with kind, currency and a Long quantity, optionally carrying a nested
 * BreakdownLotDto that defaults to null.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BreakdownPartDto(
    val kind: String,
    val currency: String,
    val qty: Long,
    val lot: BreakdownLotDto? = null,
)
