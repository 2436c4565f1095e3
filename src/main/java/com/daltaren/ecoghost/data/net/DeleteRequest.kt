/*
 * Serializable request body whose only field is a reason for deletion.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class DeleteRequest(val reason: String)
