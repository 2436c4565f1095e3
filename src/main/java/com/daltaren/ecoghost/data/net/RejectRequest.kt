/*
 * Serializable payload holding one required reason string, with no default value.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RejectRequest(val reason: String)
