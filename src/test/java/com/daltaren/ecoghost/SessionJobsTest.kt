/*
 * End-to-end tests of login, choosing and switching organisations, keeping the session between
 * launches, token refresh and the bottom tabs. Each drives MainActivity against a fresh stub
 * backend. Several tests stop the stub and start a new one on the same port, so the API URL the
 * app was given stays valid across the outage. SessionJobsStartTest seeds the stored session
 * inside updateUrl, because the base rule calls that before the activity launches.
 */
package com.daltaren.ecoghost

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.daltaren.ecoghost.data.AuthRepository
import com.daltaren.ecoghost.data.Session
import com.daltaren.ecoghost.data.net.NetworkModule
import com.daltaren.ecoghost.data.net.SessionEvents
import com.daltaren.ecoghost.data.net.Tokens
import com.daltaren.ecoghost.data.session.SessionStore
import com.daltaren.ecoghost.stub.EcoStub
import com.daltaren.ecoghost.stub.User
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Login, organisations, the session and the tabs. */
class SessionJobsTest : AppTest() {
    /**
     * The stub's port, read from its base URL, so a restarted stub or a silent socket can take the
     * address the app already uses.
     */
    private fun port() = URI(stub.baseUrl).port

    /**
     * Logs out from Home as a user does (the [avatar] opens More, then "Cerrar sesión") and in again;
     * the login screen keeps what was typed, so it is cleared first.
     */
    private fun relogin(avatar: String, email: String) {
        app.onNodeWithText(avatar).performClick()
        waitFor("Cerrar sesión")
        app.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        waitFor("Entrar")
        listOf("Correo", "Contraseña").forEach { app.onNodeWithText(it).performTextClearance() }
        login(email)
    }

    /**
     * A system back press sent through the activity's dispatcher on the UI thread.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun loginShowsProgressAndTheServerMessageAndIsKeptForTheNextLaunch() {
        val port = port()
        // Stopping the stub frees its port, so the ServerSocket below can bind it; that socket
        // never replies, which keeps the login request pending.
        stub.stop()
        // A server that never answers: the login stays in flight, the button shows its progress.
        ServerSocket(port).use {
            login("owner@eco.test", password = "mala")
            // The Entrar label vanishing is the sign that the button is showing progress in place
            // of its text.
            app.waitUntil(10_000) { app.onAllNodesWithText("Entrar").fetchSemanticsNodes().isEmpty() }
        }
        waitFor("No hay conexión con el servidor")
        stub = EcoStub.start(port)
        // The wrong password is still typed in, so this attempt reaches the new stub and fails
        // with the server's message.
        app.onNodeWithText("Entrar").performClick()
        waitFor("Correo o contraseña incorrectos")
        app.onNodeWithText("Contraseña").performTextClearance()
        app.onNodeWithText("Contraseña").performTextInput("eco123")
        app.onNodeWithText("Entrar").performClick()
        waitFor("Café Brisa")
        app.onNodeWithText("Café Brisa").performClick()
        waitFor("Caja USD")
        // A new launch: a fresh store and repository find the tokens and the chosen organisation.
        val store = SessionStore(ApplicationProvider.getApplicationContext())
        val events = SessionEvents()
        val auth = AuthRepository(NetworkModule.api(NetworkModule.plainClient(), store, events), store, events)
        runBlocking { auth.restore() }
        assertEquals("Café Brisa", (auth.session.value as Session.LoggedIn).org?.name)
    }

    @Test
    fun organisationsNoneOneOrSeveralAndSwitching() {
        // The same map object is held by the stub's user, so adding a role later changes what the
        // backend returns without recreating the user.
        val roles = mutableMapOf<String, String>()
        stub.store.users += User("u9", "nueva@eco.test", "Eva Sanz", "eco123", roles)
        login("nueva@eco.test")
        waitFor("No perteneces a ninguna organización todavía.")
        roles["o1"] = "VIEWER"
        // Retry fetches the organisations again; with exactly one, the app goes straight to Home.
        app.onNodeWithText("Reintentar").performClick()
        waitFor("Saldo total") // one organisation: straight in
        app.onNodeWithText("Taller La Esquina").assertExists()

        relogin("ES", "owner@eco.test")
        waitFor("Café Brisa")
        app.onAllNodesWithContentDescription("Actual").assertCountEquals(0)
        app.onNodeWithText("Café Brisa").performClick()
        waitFor("Caja USD")
        app.onNodeWithContentDescription("Cambiar organización").performClick()
        waitFor("Tus organizaciones")
        app.onNode(hasText("Café Brisa") and hasContentDescription("Actual")).assertExists()
        app.onNodeWithText("Taller La Esquina").performClick()
        waitFor("Caja dólares")

        // The avatar initials open More, whose Cambiar entry reopens the organisation list with
        // the current one marked.
        app.onNodeWithText("AR").performClick()
        app.onNodeWithText("Cambiar").performScrollTo().performClick()
        waitFor("Tus organizaciones")
        app.onNode(hasText("Taller La Esquina") and hasContentDescription("Actual")).assertExists()
        app.onNodeWithText("Café Brisa").performClick()
        // Waits for the list to close before checking that the stored organisation id is that of
        // the organisation picked last.
        app.waitUntil(10_000) { app.onAllNodesWithText("Tus organizaciones").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("Café Brisa").assertExists()
        assertEquals("o2", app.activity.store.orgId)
    }

    @Test
    fun nothingOfTheLastUsersHomeStaysForTheNext() {
        login("contador@eco.test")
        waitFor("Te rechazaron 1 envío")
        relogin("LP", "owner@eco.test")
        waitFor("Café Brisa")
        // Same organisation as Luis, with the backend down: her Home shows the error row alone.
        stub.stop()
        app.onNodeWithText("Taller La Esquina").performClick()
        waitFor("No hay conexión con el servidor")
        // Substring matching also catches counted variants of the banner, so none of the previous
        // user's Home may remain.
        for (text in listOf("Te rechazaron", "Saldo total")) app.onAllNodesWithText(text, substring = true).assertCountEquals(0)
    }

    @Test
    fun callsCarryTheSessionRefreshOnceAndEndWhenRefused() {
        login("owner@eco.test", "Café Brisa")
        // Café Brisa's accounts: the call went with the bearer token and the chosen organisation.
        waitFor("Caja USD")
        val first = app.activity.store.accessToken
        // From here the token read above must be replaced: the assertion after Movements loads
        // checks that it changed.
        stub.expireAccessTokens()
        // Movements loads with several calls at once; a second refresh with the used token would be refused.
        app.onNodeWithText("Movim.").performClick()
        waitFor("Café en grano", substring = true)
        assertNotEquals(first, app.activity.store.accessToken)
        // No login screen means the refresh succeeded and the calls went on with the new token.
        app.onAllNodesWithText("Entrar").assertCountEquals(0)

        stub.expireAccessTokens()
        // With access expired and the stub's refresh entries cleared, the refresh is refused; the
        // app must return to login and drop its stored refresh token.
        stub.store.refresh.clear()
        app.onNodeWithText("Inicio").performClick()
        waitFor("Entrar")
        assertEquals(null, app.activity.store.refreshToken)
    }

    @Test
    fun tabsAddOnlyForWritersAndBackReturnsHome() {
        login("visor@eco.test")
        waitFor("Saldo total")
        app.onAllNodesWithContentDescription("Anotar").assertCountEquals(0)
        val soon = "Llega en la próxima versión"
        // Pairs of tab label and text that its screen shows; after back, Home's balance returns
        // and that text is gone.
        for ((tab, shown) in listOf("Movim." to "Movimientos", "Deudas" to soon, "Análisis" to soon, "MG" to "Más")) {
            app.onNodeWithText(tab).performClick()
            waitFor(shown, substring = true)
            back()
            waitFor("Saldo total")
            app.onAllNodesWithText(shown, substring = true).assertCountEquals(0)
        }
        relogin("MG", "contador@eco.test")
        waitFor("Saldo total")
        app.onNodeWithContentDescription("Anotar").assertExists()
    }
}

/** Start: a session stored by an earlier launch, with the backend down at first. */
class SessionJobsStartTest : AppTest() {
    private var port = 0

    // Runs before MainActivity starts.
    override fun updateUrl(stub: EcoStub): String {
        // Writes tokens and an organisation id as an earlier launch would, before MainActivity
        // reads the store.
        SessionStore(ApplicationProvider.getApplicationContext()).run {
            saveTokens(Tokens("a1", "r1"))
            orgId = "o2"
        }
        val url = super.updateUrl(stub)
        port = URI(stub.baseUrl).port
        // Stopping here leaves the backend down when the app starts, so restoring the session
        // fails with no connection.
        stub.stop()
        return url
    }

    @Test
    fun offlineThenRetryRestoresTheStoredSession() {
        waitFor("No hay conexión con el servidor")
        // The new stub maps the stored access token to its first user; without that entry the
        // restored token would be unknown to it.
        stub = EcoStub.start(port).apply { store.access["a1"] = store.users[0] }
        app.onNodeWithText("Reintentar").performClick()
        waitFor("Caja USD")
        app.onNodeWithText("Café Brisa").assertExists()
    }
}
