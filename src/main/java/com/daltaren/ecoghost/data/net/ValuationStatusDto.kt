/*
 * Serializable valuation status; absent fields decode as enabled false and reportCurrency "USD".
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ValuationStatusDto(
    val enabled: Boolean = false,
    val reportCurrency: String = "USD",
)
