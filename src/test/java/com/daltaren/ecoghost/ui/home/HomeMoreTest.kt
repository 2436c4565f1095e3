/*
 * Checks the home and More screens through the app against the stub: totals, pull to refresh,
 * recovery after the backend restarts, links, the org switcher, theme, profile and logout. A
 * separate class renders the home content alone to check the approvals banner's priority and
 * plurals. The app tests use login and waitFor from AppTest and replace the stub when they restart
 * it.
 */
package com.daltaren.ecoghost.ui.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.text.TextLayoutResult
import com.daltaren.ecoghost.AppTest
import com.daltaren.ecoghost.BlankActivityRule
import com.daltaren.ecoghost.data.Home
import com.daltaren.ecoghost.data.net.ApprovalCountsDto
import com.daltaren.ecoghost.data.net.MineCountsDto
import com.daltaren.ecoghost.data.net.OrgDto
import com.daltaren.ecoghost.data.session.SessionStore
import com.daltaren.ecoghost.stub.EcoStub
import com.daltaren.ecoghost.ui.theme.ThemeMode
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class HomeMoreTest : AppTest() {
    /** Taps the first node with [text], scrolled into view first unless it sits in a sheet. */
    private fun tap(text: String, substring: Boolean = false, scroll: Boolean = true) {
        waitFor(text, substring)
        // Nodes in a sheet are tapped without scrolling.
        app.onAllNodesWithText(text, substring).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Waits up to ten seconds until no node shows exactly text.
     */
    private fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Scrolls to the top first, so the swipe on the first scrollable node starts a refresh.
     */
    private fun pull() {
        app.onNodeWithText("Saldo total").performScrollTo()
        app.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
    }

    @Test fun homeShowsRefreshesRecoversAndNavigates() {
        login("owner@eco.test", "Taller La Esquina")
        waitFor("743.280,00 CUP")
        // performScrollTo fails when no node matches, so each label is also checked to exist.
        for (t in listOf("1.400,00 USD", "⏳ -12.000,00 CUP", "Este mes en USD", "25.000,00 CUP", "350,00 USD"))
            app.onAllNodesWithText(t).onFirst().performScrollTo()
        // Pulling shows what the server booked meanwhile.
        stub.store.book("o1", "u1", Instant.now(), "Propina", 100, "INCOME", "a1", "c11", null, "APPROVED")
        pull()
        // The booked income of 100 cents on a1 raises the CUP total by 1,00.
        waitFor("743.281,00 CUP")
        // Backend down: the error row; back up (same port, same sessions): "Reintentar" recovers.
        val old = stub
        // Stopping the stub makes the next pull fail.
        old.stop()
        pull()
        waitFor("No hay conexión con el servidor")
        // Same port and a copied access map, so the app's session still works against the new
        // stub.
        stub = EcoStub.start(java.net.URI(old.baseUrl).port)
        stub.store.access.putAll(old.store.access)
        tap("Reintentar")
        // After retrying, the error row goes away.
        gone("Reintentar")
        tap("Tornillería", substring = true)
        // Opening a row shows its detail, including its note.
        waitFor("Para el pedido de la semana")
    }

    @Test fun homeLinksSeeAllBannerAndOrgSwitch() {
        login("owner@eco.test", "Taller La Esquina")
        tap("Ver todo")
        waitFor("Movimientos")
        app.onNodeWithText("Inicio").performClick()
        // The approvals banner leads to a screen with a back link.
        tap("2 movimientos esperan tu aprobación", substring = true)
        waitFor("‹ Volver")
        app.onNodeWithText("Inicio").performClick()
        tap("Taller La Esquina")
        // The org list sits in a sheet, so its row is tapped without scrolling.
        tap("Café Brisa", scroll = false)
        waitFor("Caja USD")
    }

    /**
     * Reads the color of the text style used to lay out the node showing text.
     */
    private fun colorOf(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        app.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        return results[0].layoutInput.style.color
    }

    @Test fun moreShowsProfileThemeOrgAndLogout() {
        login("owner@eco.test", "Taller La Esquina")
        tap("AR")
        waitFor("Más")
        for (t in listOf("Ana Ruiz", "owner@eco.test", "Dueño · moneda CUP", "Aprobaciones", "EcoGhost 0.9.0"))
            app.onNodeWithText(t).performScrollTo()
        // The title's light-theme color, compared after switching to dark.
        val light = colorOf("Más")
        tap("Oscuro")
        app.waitUntil(5_000) { colorOf("Más") != light }
        // A fresh SessionStore reads the choice back, so the theme has been saved.
        assertEquals(ThemeMode.DARK, SessionStore(app.activity).theme.value)
        tap("Taller La Esquina")
        tap("Café Brisa", scroll = false)
        // Switching org changes the role and currency line to EUR.
        waitFor("Dueño · moneda EUR")
        tap("Cerrar sesión")
        // The login form still holds the last login; emptied for the next one.
        waitFor("Entrar")
        listOf("Correo", "Contraseña").forEach { app.onNodeWithText(it).performTextClearance() }
        // A viewer writes nothing, so gets no approvals entry.
        login("visor@eco.test")
        tap("MG")
        // The viewer's role shows as read only.
        waitFor("Solo lectura · moneda CUP")
        app.onAllNodesWithText("Aprobaciones").assertCountEquals(0)
    }
}

/**
 * Renders HomeContent alone, without the app or the stub, to check the approvals banner text.
 */
@RunWith(RobolectricTestRunner::class)
class PendingBannerTest {
    /**
     * Rule order puts the blank activity rule around the compose rule.
     */
    @get:Rule(order = 0) val blank = BlankActivityRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun reviewsFirstThenRejectedThenPendingWithPlurals() {
        // Held in state and read inside setContent, so each change below recomposes the content.
        val counts = mutableStateOf(ApprovalCountsDto())
        val home = Home("CUP", emptyMap(), emptyList(), 0, 0, emptyMap(), emptyMap(), emptyList(), ApprovalCountsDto(), null)
        rule.setContent { HomeContent(OrgDto("o1", "Org", "CUP", "OWNER"), "Ana", home.copy(pending = counts.value), null, false, {}) }
        // The arguments are review, rejected, pending, but the DTO takes pending before rejected.
        fun shows(review: Int, rejected: Int, pending: Int, text: String?) {
            counts.value = ApprovalCountsDto(review, MineCountsDto(pending, rejected))
            // With no expected text, no node may show "Revisar"; otherwise exactly one node shows
            // the text.
            rule.onAllNodesWithText(text ?: "Revisar").assertCountEquals(if (text == null) 0 else 1)
        }
        // Items to review take precedence over rejected and pending ones, and rejected over
        // pending; a count of one uses the singular.
        shows(2, 1, 1, "2 movimientos esperan tu aprobación")
        shows(1, 1, 1, "1 movimiento espera tu aprobación")
        shows(0, 1, 1, "Te rechazaron 1 envío")
        shows(0, 2, 1, "Te rechazaron 2 envíos")
        shows(0, 0, 1, "1 envío espera aprobación")
        shows(0, 0, 3, "3 envíos esperan aprobación")
        // With all counts at zero, no banner text appears.
        shows(0, 0, 0, null)
    }
}
