/*
 * Serializable list of approval items, with counts defaulting to a default-constructed
 * ApprovalCountsDto when absent from the input.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalListDto(
    val data: List<ApprovalItemDto>,
    val counts: ApprovalCountsDto = ApprovalCountsDto(),
)
