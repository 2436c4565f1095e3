package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * The category embedded in an entry; icon and color may be absent.
 */
@Serializable
data class CategoryDto(
    val id: String,
    val name: String,
    val icon: String? = null,
    val color: String? = null,
    val isAdjustment: Boolean = false,
)
