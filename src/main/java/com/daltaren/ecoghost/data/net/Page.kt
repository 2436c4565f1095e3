package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * API pagination wrapper.
 */
@Serializable
data class Page<T>(
    val data: List<T>
)
