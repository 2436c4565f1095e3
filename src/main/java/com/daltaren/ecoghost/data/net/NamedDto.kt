/*
 * Serializable id with an optional name; a missing name field decodes as null, while id is
 * required.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class NamedDto(
    val id: String,
    val name: String? = null,
)
