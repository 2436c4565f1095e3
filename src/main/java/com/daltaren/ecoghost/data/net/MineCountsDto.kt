/*
 * Serializable pair of pending and rejected counts; either field missing from the JSON decodes as
 * zero.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class MineCountsDto(
    val pending: Int = 0,
    val rejected: Int = 0,
)
