/*
 * One long run across three accounts against the stub backend. An entry is submitted and waits as
 * pending; the owner then approves, corrects and rejects from the review queue, and the submitter
 * answers the rejections. Balances and counters are checked after each step. The helpers click
 * through semantics and replace field text outright, since forms keep what was typed before.
 */
package com.daltaren.ecoghost.approvals

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.daltaren.ecoghost.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test

/** An accountant's entries wait for the owner, who approves, corrects or rejects them; the accountant follows up. */
class ApprovalsJobTest : AppTest() {
    // Clicks through semantics: on the small screen a snackbar may lie over the button.
    private fun tap(text: String) {
        waitFor(text)
        app.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Replaces the whole text of the first editable node with that label, so earlier input never
     * mixes into the new value.
     */
    private fun field(label: String, value: String) =
        app.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(value)

    /**
     * Counts exact-text nodes, for checks where a value must appear exactly once or vanish.
     */
    private fun count(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    /** Logs out from More and in as [email] (the login form keeps what was typed before). */
    private fun relogin(email: String) {
        tap("Cerrar sesión")
        waitFor("Entrar")
        field("Correo", email)
        field("Contraseña", "eco123")
        tap("Entrar")
    }

    @Test fun accountantSubmitsOwnerReviewsAccountantFollowsUp() {
        login("contador@eco.test")
        waitFor("Saldo total")
        app.onAllNodesWithContentDescription("Anotar").onFirst().performClick()
        "500".forEach { tap("$it") }
        tap("Insumos")
        field("Descripción", "Guantes")
        tap("Guardar")
        // Waits, and Caja's balance doesn't count it.
        waitFor("⏳ -12.500,00 CUP")
        assertTrue(count("483.900,00 CUP") == 1)
        tap("LP")
        tap("Aprobaciones")
        waitFor("Mis envíos · 4")
        tap("‹ Volver")
        relogin("owner@eco.test")
        tap("Taller La Esquina")
        waitFor("3 movimientos esperan tu aprobación")
        tap("Revisar")
        waitFor("Por aprobar · 3")
        tap("Aprobar")
        waitFor("Por aprobar · 2")
        tap("Corregir")
        field("Descripción", "Recarga de saldo")
        field("Monto", "120")
        tap("Aprobar con correcciones")
        waitFor("Por aprobar · 1")
        tap("Rechazar")
        // Both nodes are looked up inside the dialog, since the card behind it also carries a
        // Rechazar button.
        val reason = app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        val reject = app.onNode(hasText("Rechazar") and hasClickAction() and hasAnyAncestor(isDialog()))
        reason.performTextInput("no")
        // With only "no" typed, the dialog's reject button stays disabled; the longer reason
        // enables it.
        reject.assertIsNotEnabled()
        reason.performTextInput(" es del taller")
        reject.performClick()
        waitFor("Sin cola por ahora")
        tap("‹ Volver")
        // The approved one now counts.
        waitFor("483.400,00 CUP")
        tap("Recarga de saldo")
        waitFor("Aprobó Ana Ruiz con correcciones")
        // The detail shows each corrected field with its old and new value.
        waitFor("Importe: 100,00 USD → 120,00 USD")
        back()
        tap("AR")
        relogin("contador@eco.test")
        waitFor("Te rechazaron 2 envíos")
        tap("Revisar")
        waitFor("Rechazado por Ana Ruiz: no es del taller")
        tap("Corregir y reenviar")
        field("Monto", "11000")
        tap("Guardar y reenviar")
        // Counts rather than presence: the corrected resubmission must leave one rejection and
        // show the new amount once.
        app.waitUntil(10_000) { count("Rechazado") == 1 && count("−11.000,00 CUP") == 1 }
        tap("Reenviar igual")
        app.waitUntil(10_000) { count("Rechazado") == 0 }
        tap("Editar")
        field("Descripción", "Cena de trabajo")
        tap("Guardar y reenviar")
        waitFor("Cena de trabajo")
        tap("Retirar")
        // Withdrawing asks for confirmation; the Retirar button inside the dialog is the one
        // pressed.
        app.onNode(hasText("Retirar") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Mis envíos · 1")
        back()
        waitFor("1 envío espera aprobación")
        tap("LP")
        relogin("visor@eco.test")
        tap("MG")
        waitFor("Cerrar sesión")
        // A viewer's More screen shows no approvals entry at all.
        assertTrue(count("Aprobaciones") == 0)
    }
}
