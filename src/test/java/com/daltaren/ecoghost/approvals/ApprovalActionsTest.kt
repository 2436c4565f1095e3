/*
 * Renders one ApprovalCard under the light theme and reads back which enabled buttons it offers
 * for each combination of scope, status and busy flag. A single setContent serves every case. Each
 * check writes a Compose state, waits for recomposition and then collects the labels.
 */
package com.daltaren.ecoghost.approvals

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import com.daltaren.ecoghost.BlankActivityRule
import com.daltaren.ecoghost.data.net.ApprovalItemDto
import com.daltaren.ecoghost.data.net.ApprovalLegDto
import com.daltaren.ecoghost.data.net.NamedDto
import com.daltaren.ecoghost.ui.approvals.ApprovalCard
import com.daltaren.ecoghost.ui.theme.EcoTheme
import com.daltaren.ecoghost.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which buttons an approval card offers, by scope (review or mine) and status, and none while busy. */
@RunWith(RobolectricTestRunner::class)
class ApprovalActionsTest {
    @get:Rule(order = 0) val blank = BlankActivityRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Compose state read inside setContent, so assigning a new triple recomposes the card with
     * that case.
     */
    private var case by mutableStateOf(Triple(true, "PENDING", false))

    /** The labels of the card's enabled buttons for [review] scope, [status] and [busy]. */
    private fun offered(review: Boolean, status: String, busy: Boolean = false): List<String> {
        case = Triple(review, status, busy)
        rule.waitForIdle()
        // Keeps clickable nodes that lack the Disabled property, in semantics tree order. Each
        // label joins that node's text pieces, so the expected lists follow the buttons' order in
        // the tree.
        return rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Disabled) == null }
            .map { it.config[SemanticsProperties.Text].joinToString() }
    }

    @Test fun actionsFollowScopeAndStatus() {
        rule.setContent {
            val (review, status, busy) = case
            val item = ApprovalItemDto(
                "t1", "EXPENSE", status, "2024-05-02T10:00:00Z", "Llave", author = NamedDto("u2", "Luis"),
                submittedAt = "2024-05-02T10:00:00Z", from = ApprovalLegDto("a1", "Caja", "CUP", 1_000),
            )
            EcoTheme(ThemeMode.LIGHT) { ApprovalCard(item, review, busy, {}, {}, {}, {}, {}) }
        }
        assertEquals(listOf("Aprobar", "Corregir", "Rechazar"), offered(review = true, "PENDING"))
        assertEquals(listOf("Editar", "Retirar"), offered(review = false, "PENDING"))
        assertEquals(listOf("Corregir y reenviar", "Reenviar igual", "Retirar"), offered(review = false, "REJECTED"))
        // A busy card leaves no button enabled, even in the rejected state that otherwise offers
        // three.
        assertEquals(emptyList<String>(), offered(review = false, "REJECTED", busy = true))
    }
}
