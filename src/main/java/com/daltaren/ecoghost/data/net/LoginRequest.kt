/*
 * Serializable pair of email and password, both required, for a login request.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
