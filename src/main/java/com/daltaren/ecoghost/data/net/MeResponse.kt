/*
 * Serializable pairing of one user with a list of organizations; both fields must be present when
 * decoding.
 */
package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserDto,
    val organizations: List<OrgDto>,
)
