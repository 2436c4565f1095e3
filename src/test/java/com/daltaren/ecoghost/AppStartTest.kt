package com.daltaren.ecoghost

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    init {
        // A port nobody listens on: the app reaches no real address, and the update check fails quietly.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("ecoghost.apiUrl", "http://127.0.0.1:$port/api/v1/")
        System.setProperty("ecoghost.updateUrl", "http://127.0.0.1:$port/latest.json")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsLoginWithoutStoredSession() {
        rule.onNodeWithText("Entrar").assertIsDisplayed()
    }
}
