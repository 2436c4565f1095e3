/*
 * Serializable record; baseCurrency becomes "USD" when decoded input lacks it, while the other
 * fields are required.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OrgDto(
    val id: String,
    val name: String,
    val baseCurrency: String = "USD",
    val role: String,
)
