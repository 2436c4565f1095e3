/*
 * Serializable record of an account's id, name, currency and Long balance.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AccountBalanceDto(
    val id: String,
    val name: String,
    val currency: String,
    val balance: Long,
)
