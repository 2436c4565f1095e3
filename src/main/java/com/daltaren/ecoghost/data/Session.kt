package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.OrgDto
import com.daltaren.ecoghost.data.net.UserDto

/** Where the app stands: AppRoot picks the screen from this. */
sealed interface Session {
    data object Loading : Session
    data object LoggedOut : Session
    data class Offline(val message: String) : Session
    /** org is null until the user picks one of several. */
    data class LoggedIn(val user: UserDto, val orgs: List<OrgDto>, val org: OrgDto?) : Session
}
