package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.EcoApi
import com.daltaren.ecoghost.data.net.LoginRequest
import com.daltaren.ecoghost.data.net.OrgDto
import com.daltaren.ecoghost.data.net.SessionEvents
import com.daltaren.ecoghost.data.net.UserDto
import com.daltaren.ecoghost.data.session.SessionStore
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.HttpException

/** Login, logout, the chosen organisation and the session state AppRoot follows. */
@Singleton
class AuthRepository @Inject constructor(
    private val api: EcoApi,
    private val store: SessionStore,
    events: SessionEvents,
) {
    private val _session = MutableStateFlow<Session>(Session.Loading)
    val session: StateFlow<Session> = _session

    init {
        // TokenAuthenticator could not refresh: the stored tokens are useless now.
        events.onExpired = { logout() }
    }

    /** Resumes the stored session: logged in, logged out, or offline when the server can't be reached. */
    suspend fun restore() {
        if (store.refreshToken == null) {
            _session.value = Session.LoggedOut
            return
        }
        // No Loading in between: the offline and no-organisation screens run this retry in their
        // own scope, which leaving composition would cancel.
        _session.value = try {
            val me = api.me()
            loggedIn(me.user, me.organizations)
        } catch (e: HttpException) {
            // A 401 here means refresh failed too, and the session has already been ended.
            if (e.code() == 401) Session.LoggedOut else Session.Offline(e.errorMessage())
        } catch (e: IOException) {
            Session.Offline(e.errorMessage())
        }
    }

    /** Throws when the server refuses, so the login screen can show errorMessage(). */
    suspend fun login(email: String, password: String) {
        val r = api.login(LoginRequest(email.trim(), password))
        store.saveTokens(r.tokens)
        _session.value = loggedIn(r.user, r.organizations)
    }

    fun selectOrg(id: String) {
        val s = _session.value as? Session.LoggedIn ?: return
        val org = s.orgs.firstOrNull { it.id == id } ?: return
        store.orgId = org.id
        _session.value = s.copy(org = org)
    }

    fun logout() {
        store.clear()
        _session.value = Session.LoggedOut
    }

    /** The stored org while the user still belongs to it, else the only one, else none (the user picks). */
    private fun loggedIn(user: UserDto, orgs: List<OrgDto>): Session.LoggedIn {
        val org = orgs.firstOrNull { it.id == store.orgId } ?: orgs.singleOrNull()
        store.orgId = org?.id
        return Session.LoggedIn(user, orgs, org)
    }
}
