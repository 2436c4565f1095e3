/*
 * Serializable account record whose isActive, pendingDelta and pendingCount fall back to true, 0
 * and 0 when absent from decoded input.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AccountDto(
    val id: String,
    val name: String,
    val type: String,
    val currency: String,
    val isActive: Boolean = true,
    val pendingDelta: Long = 0,
    val pendingCount: Int = 0,
)
