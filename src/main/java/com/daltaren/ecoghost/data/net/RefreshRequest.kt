/*
 * Serializable payload holding one required refresh token string, with no default value.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
