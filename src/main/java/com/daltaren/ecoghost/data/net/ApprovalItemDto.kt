/*
 * Holds one approval entry decoded by kotlinx.serialization: required author, origin leg and
 * submission time, plus optional reviewer, destination leg, category and debt.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * Fields without a default must be present when decoding; those defaulting to null may be left
 * out.
 */
@Serializable
data class ApprovalItemDto(
    val id: String,
    val kind: String,
    val status: String,
    val date: String,
    val description: String,
    val notes: String? = null,
    val source: String? = null,
    val author: NamedDto,
    val submittedAt: String,
    val reviewer: NamedDto? = null,
    val rejectionReason: String? = null,
    val from: ApprovalLegDto,
    val to: ApprovalLegDto? = null,
    val category: CategoryDto? = null,
    val debt: ApprovalDebtDto? = null,
)
