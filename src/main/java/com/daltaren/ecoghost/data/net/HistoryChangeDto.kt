/*
 * Decodes one changed field, keeping before and after as raw JSON primitives so any scalar type
 * fits.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class HistoryChangeDto(
    val field: String,
    val before: JsonPrimitive? = null,
    val after: JsonPrimitive? = null,
    val currency: String? = null,
)
