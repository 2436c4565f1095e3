/*
 * Serializable id with an optional defaultAccountId, which decodes as null when the field is
 * absent.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OrgDetailDto(
    val id: String,
    val defaultAccountId: String? = null,
)
