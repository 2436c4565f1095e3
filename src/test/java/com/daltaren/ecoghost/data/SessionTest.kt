/*
 * Runs the auth repository against a mock HTTP server and checks what restoring a session does in
 * five cases: no tokens, valid tokens, the server down, a 401 that a refresh fixes, and a refresh
 * that fails. Each test builds a fresh store, event channel and API client, all sharing that one
 * store. Tokens saved by a refresh can therefore be read back through it.
 */
package com.daltaren.ecoghost.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.daltaren.ecoghost.data.net.NetworkModule
import com.daltaren.ecoghost.data.net.SessionEvents
import com.daltaren.ecoghost.data.net.Tokens
import com.daltaren.ecoghost.data.session.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The session against an HTTP server: restore's outcomes and the token refresh on 401. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    private val server = MockWebServer()
    private lateinit var store: SessionStore
    private lateinit var auth: AuthRepository

    /**
     * The /me reply lists two organisations, so the org that ends up chosen depends on what the
     * store holds.
     */
    private val me = """{"user":{"id":"u1","email":"ana@x.es","name":"Ana"},"organizations":[
        {"id":"o1","name":"Uno","role":"OWNER"},{"id":"o2","name":"Dos","role":"VIEWER"}]}"""

    @Before
    fun setUp() {
        server.start()
        // Set before the API is built, so requests go to the mock server under /api/, as the paths
        // asserted below confirm.
        System.setProperty("ecoghost.apiUrl", server.url("/api/").toString())
        store = SessionStore(ApplicationProvider.getApplicationContext())
        // One events instance is shared by the API client and the repository.
        val events = SessionEvents()
        auth = AuthRepository(NetworkModule.api(NetworkModule.plainClient(), store, events), store, events)
    }

    @After
    fun tearDown() {
        // Cleared so the URL does not carry over into other tests.
        System.clearProperty("ecoghost.apiUrl")
        server.shutdown()
    }

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun restoreLogsInLogsOutOrGoesOffline() = runBlocking {
        // With no tokens stored, the session is logged out without any request.
        auth.restore()
        assertEquals(Session.LoggedOut, auth.session.value)
        assertEquals(0, server.requestCount)

        store.saveTokens(Tokens("a1", "r1"))
        store.orgId = "o2"
        server.enqueue(json(me))
        auth.restore()
        val s = auth.session.value as Session.LoggedIn
        // The stored org o2 is kept because the user belongs to it.
        assertEquals("Ana" to "o2", s.user.name to s.org?.id)
        val req = server.takeRequest()
        assertEquals("/api/auth/me", req.path)
        // The access token goes as a bearer header and the stored org as X-Org-Id.
        assertEquals("Bearer a1" to "o2", req.getHeader("Authorization") to req.getHeader("X-Org-Id"))

        // With the server gone the restore cannot reach it, and the session becomes offline rather
        // than logged out.
        server.shutdown()
        auth.restore()
        assertTrue(auth.session.value is Session.Offline)
    }

    @Test
    fun refreshesOn401AndRetries() = runBlocking {
        store.saveTokens(Tokens("a1", "r1"))
        // Queued in call order: /me fails, the refresh succeeds, and /me is retried.
        server.enqueue(json("""{"message":"expirado"}""", 401))
        server.enqueue(json("""{"accessToken":"a2","refreshToken":"r2"}"""))
        server.enqueue(json(me))
        auth.restore()
        // Two orgs and none stored: logged in, the user picks.
        assertNull((auth.session.value as Session.LoggedIn).org)
        // The refreshed pair replaces the old one in the store.
        assertEquals("a2" to "r2", store.accessToken to store.refreshToken)
        server.takeRequest()
        val refresh = server.takeRequest()
        assertEquals("/api/auth/refresh", refresh.path)
        // The refresh body carries only the old refresh token, and the request has no bearer
        // header.
        assertEquals("""{"refreshToken":"r1"}""", refresh.body.readUtf8())
        assertNull(refresh.getHeader("Authorization"))
        // The retried /me uses the new access token.
        assertEquals("Bearer a2", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun sessionEndsWhenRefreshFails() = runBlocking {
        store.saveTokens(Tokens("a1", "r1"))
        store.orgId = "o1"
        server.enqueue(json("{}", 401))
        // The refresh itself is refused.
        server.enqueue(json("""{"message":"Sesión vencida"}""", 401))
        auth.restore()
        assertEquals(Session.LoggedOut, auth.session.value)
        // A failed refresh clears both tokens and the stored org.
        assertEquals(listOf(null, null, null), listOf(store.accessToken, store.refreshToken, store.orgId))
        // Once the refresh fails, no further request is made.
        assertEquals(2, server.requestCount)
    }
}
