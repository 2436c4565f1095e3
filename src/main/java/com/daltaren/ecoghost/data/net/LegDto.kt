/*
 * Serializable leg holding an amount and account id; the embedded account is optional and defaults
 * to null.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LegDto(
    val id: String,
    val amount: Long,
    val accountId: String,
    val account: AccountDto? = null,
)
