/*
 * Decodes one history entry whose changes list holds HistoryChangeDto items and defaults to empty
 * when absent.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntryDto(
    val action: String,
    val at: String,
    val user: NamedDto? = null,
    val source: String? = null,
    val reason: String? = null,
    val changes: List<HistoryChangeDto> = emptyList(),
)
