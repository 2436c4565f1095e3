/*
 * Drives the whole app against the stub backend to check the entry sheet: saving new expenses and
 * transfers, an accountant's pending entry, edits that send only changed fields, which amount the
 * keypad types into, and how an edit lock narrows types and accounts. Each check reads what the
 * stub stored as well as what the screen shows.
 */
package com.daltaren.ecoghost.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.daltaren.ecoghost.AppTest
import com.daltaren.ecoghost.data.Money
import org.junit.Assert.assertEquals
import org.junit.Test

/** The entry sheet through the app: new movements, edits, its keypad and edit locks. */
class EntrySheetTest : AppTest() {
    /**
     * The entries the stub backend holds, read after each save to see what reached it.
     */
    private val entries get() = stub.store.entries

    /** Taps the first (or [last]) node showing [text], scrolled into view where it scrolls. */
    private fun tap(text: String, substring: Boolean = false, last: Boolean = false) {
        waitFor(text, substring)
        val n = app.onAllNodesWithText(text, substring).let { if (last) it.onLast() else it.onFirst() }
        // Scrolling fails for a node outside any scrollable container, so that failure is ignored
        // and the tap still happens.
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    /**
     * Presses keys one character at a time on the last clickable node with that text, so a keypad
     * key wins over other matching text.
     */
    private fun keys(s: String) = s.forEach { k ->
        app.onAllNodes(hasText(k.toString()) and hasClickAction()).onLast().performScrollTo().performClick()
    }

    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Logs in, opens the sheet from the home screen and waits until the account chips have loaded.
     */
    private fun openNew(email: String, org: String? = null) {
        login(email, org)
        waitFor("Saldo total")
        app.onNodeWithContentDescription("Anotar").performClick()
        waitFor("Caja · CUP")
    }

    @Test
    fun newMovements() {
        openNew("owner@eco.test", "Taller La Esquina")
        val before = entries.size
        // Saving without an amount shows the message and stores nothing.
        tap("Guardar")
        waitFor("Escribe el monto")
        assertEquals(before, entries.size)

        // "125" means 125,00, stored as 12 500 cents.
        keys("125"); tap("Caja · CUP"); tap("Insumos")
        app.onNodeWithText("Descripción").performScrollTo().performTextInput("Clavos")
        tap("Añadir nota")
        app.onNodeWithText("Nota").performScrollTo().performTextInput("Para el taller")
        tap("Guardar y otro")
        waitFor("Gasto guardado · Clavos · 125,00 CUP")
        // The chosen category is stored by its id, c21.
        entries.last().run { assertEquals(listOf("EXPENSE", "a1", 12_500L, "c21", "Para el taller"), listOf(type, accountId, amount, categoryId, notes)) }
        // "Guardar y otro" kept type, account and date and cleared category, description and note.
        keys("5"); tap("Guardar y otro")
        // With no description the confirmation names the type instead, and the category and note
        // are stored as null.
        waitFor("Gasto guardado · Gasto · 5,00 CUP")
        entries.last().run { assertEquals(listOf("EXPENSE", "a1", 500L, null, null), listOf(type, accountId, amount, categoryId, notes)) }
        assertEquals(entries[entries.size - 2].date, entries.last().date)

        // Saving a transfer without a destination names what is missing.
        tap("Transferencia"); keys("10"); tap("Guardar y otro")
        waitFor("Elige la cuenta de destino")
        // Picks the USD source, then the CUP chip shown last on screen.
        tap("Caja dólares · USD"); tap("Caja · CUP", last = true)
        // The day's rate fills the incoming amount, shown as 3580,00 CUP.
        tap("Tasa del día", substring = true)
        waitFor("3580,00 CUP")
        tap("Guardar")
        waitFor("Cambio guardado · Cambio · 10,00 USD", substring = true)
        // USD into CUP is stored as two EXCHANGE legs: 1000 cents out of a3 and 358000 into a1.
        entries.takeLast(2).run { assertEquals(listOf("EXCHANGE a3 1000", "EXCHANGE a1 358000"), map { "${it.type} ${it.accountId} ${it.amount}" }) }
        // The home screen must show the CUP balance of a1 that the stub computes.
        waitFor(Money.format(stub.store.balance(stub.store.accounts.first { it.id == "a1" }), "CUP"))
        app.onNodeWithText("Movim.").performClick()
        waitFor("Movimientos")
        waitFor("Caja dólares → Caja", substring = true)
    }

    @Test
    fun accountantWaitsForApproval() {
        openNew("contador@eco.test")
        keys("125"); tap("Caja · CUP"); tap("Guardar")
        waitFor("Gasto enviado · pendiente de aprobación", substring = true)
        assertEquals("PENDING", entries.last().status)
    }

    @Test
    fun editSendsOnlyTheChangedFields() {
        login("owner@eco.test", "Taller La Esquina")
        tap("Tornillería", substring = true)
        tap("Editar")
        waitFor("900,00 CUP")
        // Saving an untouched edit sends nothing, so the history keeps its single entry.
        tap("Guardar")
        waitFor("Sin cambios")
        val e = entries.first { it.description == "Tornillería" }
        assertEquals(1, e.history.size)

        tap("Editar")
        waitFor("900,00 CUP")
        app.onNode(hasSetTextAction() and hasText("Tornillería")).performScrollTo().performTextReplacement("Tornillos")
        // Six backspaces clear "900,00" before the new amount is typed.
        keys("⌫⌫⌫⌫⌫⌫950")
        tap("Guardar")
        waitFor("Importe: 900,00 CUP → 950,00 CUP")
        waitFor("Descripción: Tornillería → Tornillos")
        // The change list records description before amount.
        assertEquals(listOf("description", "amount"), e.history.last().changes.map { it.field })
    }

    @Test
    fun keypadFillsTheMarkedAmount() {
        openNew("owner@eco.test", "Taller La Esquina")
        tap("Transferencia"); tap("Caja dólares · USD"); tap("Caja · CUP", last = true)
        // The backspace removes the 5, leaving "12," in the outgoing amount.
        keys("12,5⌫")
        // Tapping the incoming amount marks it, so the next keys go there.
        tap("0 CUP")
        keys("4,3")
        waitFor("12, USD"); waitFor("4,3 CUP")
        // Choosing an account marks the outgoing amount again.
        tap("Banco Metropolitano · CUP", last = true)
        // After another account is chosen, the key goes to the outgoing amount again.
        keys("0")
        waitFor("12,0 USD"); waitFor("4,3 CUP")
    }

    @Test
    fun editLockLimitsTypesAndAccounts() {
        login("owner@eco.test", "Taller La Esquina")
        // This movement is a transfer between two USD accounts.
        tap("Recarga de la tarjeta", substring = true)
        tap("Editar")
        waitFor("Editar movimiento")
        waitFor("Tarjeta USD · USD")
        // The lock hides the expense and income types and the CUP account.
        assertEquals(listOf(0, 0, 0), listOf("Gasto", "Ingreso", "Caja · CUP").map(::count))
        assertEquals(listOf(1, 2), listOf("Caja dólares · USD", "Tarjeta USD · USD").map(::count))
    }
}
