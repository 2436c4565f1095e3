/*
 * Serializable counters whose fields, when absent from decoded input, default to zero or
 * MineCountsDto().
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalCountsDto(
    val toReview: Int = 0,
    val mine: MineCountsDto = MineCountsDto(),
    val unreadNotifications: Int = 0,
)
