/*
 * Serializable wrapper for an optional EditRequest, which defaults to null when none is given.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ApproveRequest(
    val edits: EditRequest? = null,
)
