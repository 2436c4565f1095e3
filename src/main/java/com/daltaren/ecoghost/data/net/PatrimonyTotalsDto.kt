package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * API response model for patrimony totals. Every field is optional.
 */
@Serializable
data class PatrimonyTotalsDto(
    val atCost: Long? = null,
    val atToday: Long? = null,

    val unrealized: Long? = null,
    val unrealizedExchange: Long? = null,
    val unrealizedHolding: Long? = null
)
