package com.daltaren.ecoghost

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.daltaren.ecoghost.stub.EcoStub
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine (README, "Start the app"): the backend stand-in on 127.0.0.1,
 * MainActivity under Robolectric against it, and what the screen shows printed. With
 * -Demail=… -Dpassword=… it logs in first (-Dorg=… picks that organisation). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isNotEmpty() }
        val email = System.getProperty("email")
        if (email != null) {
            rule.onNodeWithText("Correo").performTextInput(email)
            rule.onNodeWithText("Contraseña").performTextInput(System.getProperty("password", ""))
            rule.onNodeWithText("Entrar").performClick()
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isEmpty() }
            System.getProperty("org")?.let { org ->
                rule.waitUntil(10_000) { rule.onAllNodes(hasText(org)).fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithText(org).performClick()
            }
            // Lets the screen's calls to the stand-in come back.
            repeat(30) { Thread.sleep(100); rule.waitForIdle() }
        }
        // Every window: the activity and any dialog over it.
        println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE).lines().filter { "Text = " in it }.joinToString("\n") { it.trim() })
    }

    companion object {
        private lateinit var stub: EcoStub

        @BeforeClass @JvmStatic fun backend() {
            stub = EcoStub.start()
            System.setProperty("ecoghost.apiUrl", stub.baseUrl)
            System.setProperty("ecoghost.updateUrl", stub.updateUrl)
        }

        @AfterClass @JvmStatic fun stop() = stub.stop()
    }
}
