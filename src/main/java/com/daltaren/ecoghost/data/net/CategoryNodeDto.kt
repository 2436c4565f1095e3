/*
 * Describes a category as a serializable tree node, with nested child nodes held recursively in
 * children.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * When decoding, any field missing from the input takes the default shown here.
 */
@Serializable
data class CategoryNodeDto(
    val id: String,
    val name: String,
    val icon: String? = null,
    val color: String? = null,
    val isAdjustment: Boolean = false,
    val kind: String = "BOTH",
    val parentId: String? = null,
    val children: List<CategoryNodeDto> = emptyList(),
)
