package com.daltaren.ecoghost

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.daltaren.ecoghost.stub.EcoStub
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the job tests: a fresh backend stand-in on 127.0.0.1 for each test, and the app started
 * against it from MainActivity, driven as a user would. The update check reads a path the stand-in
 * doesn't serve, so no update dialog covers the screen (the update test overrides [updateUrl]).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var stub: EcoStub

    open fun updateUrl(stub: EcoStub) = stub.baseUrl + "none.json"

    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            stub = EcoStub.start()
            System.setProperty("ecoghost.apiUrl", stub.baseUrl)
            System.setProperty("ecoghost.updateUrl", updateUrl(stub))
        }

        override fun after() = stub.stop()
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /** Waits until a node shows [text] (or contains it, with [substring]). */
    fun waitFor(text: String, substring: Boolean = false, millis: Long = 10_000) =
        app.waitUntil(millis) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Logs in from the login screen; with [org], picks that organisation from the list. */
    fun login(email: String, org: String? = null, password: String = "eco123") {
        waitFor("Entrar")
        app.onNodeWithText("Correo").performTextInput(email)
        app.onNodeWithText("Contraseña").performTextInput(password)
        app.onNodeWithText("Entrar").performClick()
        if (org != null) {
            waitFor(org)
            app.onNodeWithText(org).performClick()
        }
    }
}

/**
 * createComposeRule() launches a blank ComponentActivity, which the app's manifest doesn't declare:
 * this registers it with Robolectric's package manager. Runs before the compose rule (lower order).
 */
class BlankActivityRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}
