/*
 * Serializable record of one approval leg: account id and name, currency, and a Long amount.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalLegDto(
    val accountId: String,
    val accountName: String,
    val currency: String,
    val amount: Long,
)
