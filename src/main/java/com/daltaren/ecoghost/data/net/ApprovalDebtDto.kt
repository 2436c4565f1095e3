/*
 * Serializable debt record with no defaults, so decoding fails if any field is missing.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalDebtDto(
    val id: String,
    val personName: String,
    val type: String,
    val currency: String,
)
