/*
 * Checks the movements screen through the app against the stub backend: pull to refresh, loading
 * later pages, category and status filters, search, recovery after the backend stops, and a
 * transfer's detail with the deletion of both its legs. The helpers tap the last matching node,
 * wait for text to vanish, and wait for a summary line while moving the main looper's clock
 * forward.
 */
package com.daltaren.ecoghost.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.daltaren.ecoghost.AppTest
import com.daltaren.ecoghost.stub.EcoStub
import java.net.URI
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MovementsJobTest : AppTest() {
    /**
     * The movement list is the one node that offers scroll to index.
     */
    private val list get() = app.onNode(hasScrollToIndexAction())

    /** Taps the last node showing [text] (a dialog's over the screen's). */
    private fun tap(text: String) =
        app.onAllNodesWithText(text, useUnmergedTree = true).onLast().apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Waits up to ten seconds until no node contains text.
     */
    private fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for a summary line. The search waits for a pause in typing, and the main looper's clock
     * moves only when told; a summary that comes after the rows sits above the first one shown.
     */
    private fun summary(text: String) = app.waitUntil(10_000) {
        // Each poll moves the paused looper clock by 100 ms, so the pause the search waits for can
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Scrolls back to the top, where the summary line sits.
        list.performScrollToIndex(0)
        app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun movements() {
        login("owner@eco.test", "Taller La Esquina")
        waitFor("Movim.")
        tap("Movim.")
        waitFor("Tornillería", substring = true)
    }

    @Test
    fun movementsRefreshPageFilterSearchAndRetry() {
        movements()
        // Books an approved expense directly in the stub, bypassing the app, so only a refresh can
        // show it.
        stub.store.book("o1", "u1", Instant.now(), "Pedido de fuera", 100, "EXPENSE", "a1", null, null, "APPROVED")
        list.performTouchInput { swipeDown() }
        waitFor("Pedido de fuera", substring = true)
        // Booked 100 days ago, it comes only with a later page, asked for near the list's end.
        app.waitUntil(20_000) { runCatching { list.performScrollToNode(hasText("Cambio de dólares", substring = true)) }.isSuccess }
        // Back to the top, where the filter chips are.
        list.performScrollToIndex(0)

        // The parent "Local" brings its children's 12 rents, power and internet bills.
        tap("Categoría"); tap("Local")
        // The parent category brings in its children's movements, 12 in all.
        summary("12 movimientos")
        // Adding Rejected on top of the category matches nothing, which shows the empty state.
        tap("Estado"); tap("Rechazados")
        waitFor("Ningún movimiento coincide con el filtro")
        tap("Quitar filtros")
        // Clearing filters removes both chips.
        gone("Rechazados"); gone("Local")

        app.onNodeWithContentDescription("Buscar").performClick()
        app.onNode(hasSetTextAction()).performTextInput("alquiler")
        summary("4 movimientos")
        app.onNodeWithContentDescription("Cerrar búsqueda").performClick()
        // Closing the search drops its term, and the summary goes with it.
        gone("4 movimientos")

        val old = stub
        // Stops the backend so the next filter fails.
        old.stop()
        tap("Ingresos")
        waitFor("Reintentar")
        // Restarts on the same port and copies the access map, so the app's current session is
        // still accepted.
        stub = EcoStub.start(URI(old.baseUrl).port).apply { store.access.putAll(old.store.access) }
        tap("Reintentar")
        // Retrying with the income filter brings back its rows.
        waitFor("Reparación", substring = true)
    }

    @Test
    fun detailShowsATransferAndDeletesBothLegs() {
        movements()
        // Matching on click action opens the row rather than another node holding the same text.
        app.onNode(hasText("Recarga de la tarjeta", substring = true) and hasClickAction()).performClick()
        waitFor("HISTORIAL")
        for (t in listOf("Transferencia", "Por aprobar", "Sale de", "Caja dólares", "Entra en", "Tarjeta USD", "Anotó Luis Pérez")) {
            // The unmerged tree is searched, and a failure names the missing label.
            assertTrue(t, app.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
        }
        tap("Eliminar")
        // The last text field is the dialog's; with "ab" typed, delete stays disabled.
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("ab")
        app.onAllNodesWithText("Eliminar").onLast().assertIsNotEnabled()
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("c")
        // With "abc" typed, the dialog's Eliminar can be tapped.
        tap("Eliminar")
        waitFor("Borrado · Recarga de la tarjeta")
        gone("HISTORIAL")
        gone("Caja dólares → Tarjeta USD")
        // Both legs are marked deleted in the stub, not removed.
        assertEquals(listOf(true, true), stub.store.entries.filter { it.description == "Recarga de la tarjeta" }.map { it.deleted })
        tap("Inicio")
        waitFor("Últimos movimientos")
        // The home list drops the deleted transfer too.
        gone("Caja dólares → Tarjeta USD")
    }
}
