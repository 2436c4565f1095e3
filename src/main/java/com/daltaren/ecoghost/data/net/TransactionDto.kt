/*
 * Holds one transaction as kotlinx.serialization reads it from or writes it to JSON, with its
 * category, account and linked legs nested as their own serializable types.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * Any field with a default may be missing from incoming JSON, and a missing status decodes as
 * APPROVED; with the default encoder settings, values equal to their defaults are left out when
 * encoding.
 */
@Serializable
data class TransactionDto(
    val id: String,
    val date: String,
    val description: String,
    val amount: Long,
    val type: String,
    val accountId: String,
    val linkedTransactionId: String? = null,
    val source: String? = null,
    val status: String = "APPROVED",
    val rejectionReason: String? = null,
    val reportAmount: Long? = null,
    val marketAmount: Long? = null,
    val valuationStatus: String? = null,
    val category: CategoryDto? = null,
    val account: AccountDto? = null,
    val notes: String? = null,
    val createdAt: String? = null,
    val debtId: String? = null,
    val linkedTransaction: LegDto? = null,
    val linkedBy: LegDto? = null
)
