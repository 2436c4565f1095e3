/*
 * Serializable body for creating a transaction; its last four fields are nullable, default to
 * null, and may be omitted.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateTransactionRequest(
    val date: String,
    val description: String,
    val amount: Long,
    val type: String,
    val accountId: String,
    val categoryId: String? = null,
    val notes: String? = null,
    val toAccountId: String? = null,
    val toAmount: Long? = null,
)
