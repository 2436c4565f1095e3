/*
 * Holds the user, their tokens and their organizations, decoded together from one serialized
 * authentication reply.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val user: UserDto, val tokens: Tokens, val organizations: List<OrgDto>)
