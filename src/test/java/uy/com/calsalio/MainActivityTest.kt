/*
 * Launches MainActivity against a local configuration server and a local web-app server, both
 * loaded from the default stub data file, and checks what an 8-character code leads to. Setup
 * stores the configuration server's URL and credentials in preferences and clears the in-memory
 * HASH. Each test then either types a code or stores one before launch. waitForDialogOrWebApp
 * serves both outcomes: it ends when WebViewActivity starts or when an Aceptar dialog appears.
 */
package uy.com.calsalio

import android.Manifest
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ConfigServer
import stubs.StubServer
import stubs.WebAppServer
import uy.com.calsalio.utils.PGAppConfig

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs = app.getSharedPreferences("PGApp", Context.MODE_PRIVATE)
    private lateinit var web: WebAppServer
    private lateinit var cfg: ConfigServer

    @Before
    fun servers() {
        web = WebAppServer(StubServer.defaultDataFile()).apply { start() }
        // The config server is given the web server's base URL, so web must start first; the
        // success test expects PG_URL to equal that same URL.
        cfg = ConfigServer(StubServer.defaultDataFile(), web.baseUrl).apply { start() }
        // PGAppConfig is a shared singleton, so HASH is reset each time; shortCodeIsNotSent relies
        // on it staying empty.
        PGAppConfig.INSTANCE.HASH = ""
        // A fixed ANDROID_ID gives every run the same device identity.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0a2b3d4e6f70")
        // commit writes synchronously, so the values are stored before any test launches the
        // activity.
        prefs.edit().putString("CONFIG_URL", cfg.url).putString("CONFIG_USER", cfg.user)
            .putString("CONFIG_PASS", cfg.password).commit()
    }

    @After
    fun stop() {
        cfg.close()
        web.close()
    }

    /** waits for the web app to be started (its intent) or for the dialog; null when not started */
    private fun waitForDialogOrWebApp(): android.content.Intent? {
        var webIntent: android.content.Intent? = null
        compose.waitUntil(20_000) {
            // generateSequence keeps taking nextStartedActivity until it returns null, so each
            // poll consumes every queued start and drops the ones that don't match.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == WebViewActivity::class.java.name }?.let { webIntent = it }
            // waitUntil rechecks this condition until it is true, and throws once 20 seconds pass.
            webIntent != null || compose.onAllNodesWithText("Aceptar").fetchSemanticsNodes().isNotEmpty()
        }
        return webIntent
    }

    @Test
    fun firstConfigurationKeepsItAndOpensTheWebApp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            compose.onNode(hasSetTextAction()).performTextInput("abcd1234")
            compose.onNodeWithText("Validar").performClick()
            assertTrue(waitForDialogOrWebApp() != null)
            assertEquals(web.baseUrl, PGAppConfig.INSTANCE.PG_URL)
            assertEquals("app/caja1", PGAppConfig.INSTANCE.URL_INICIAL)
            // The code typed in lowercase is stored upper-cased: abcd1234 becomes ABCD1234.
            assertEquals("ABCD1234", prefs.getString("HASH", ""))
            assertEquals("TRM00001", prefs.getString("GETNET_TERMCOD", ""))
            // perm_camera is on for this device: asked with request code 234
            sc.onActivity { a ->
                val req = shadowOf(a).lastRequestedPermission
                assertEquals(234, req.requestCode)
                assertTrue(Manifest.permission.CAMERA in req.requestedPermissions)
            }
        }
    }

    @Test
    fun storedCodeLoadsByItself() {
        prefs.edit().putString("HASH", "WEBAPP22").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue(waitForDialogOrWebApp() != null)
            assertEquals(2, PGAppConfig.INSTANCE.TIPO)
            assertEquals("Tablet Salón", prefs.getString("NOMBRE", ""))
        }
    }

    @Test
    fun shortCodeIsNotSent() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasSetTextAction()).performTextInput("ABC")
            compose.onNodeWithText("Validar").performClick()
            compose.onNodeWithText("Debe ingresar un código de 8 caracteres").assertExists()
            assertEquals("", PGAppConfig.INSTANCE.HASH)
        }
    }

    @Test
    fun storedCodeRefusedByServerIsClearedAndFieldComesBack() {
        prefs.edit().putString("HASH", "ZZZZ9999").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            // A refused stored code never starts WebViewActivity, so the helper returns null once
            // the dialog appears.
            assertEquals(null, waitForDialogOrWebApp())
            compose.onNodeWithText("No se pudo validar el código ingresado.").assertExists()
            // The null default tells a cleared (empty) value apart from an absent key.
            assertEquals("", prefs.getString("HASH", null))
            compose.onNodeWithText("Aceptar").performClick()
            compose.onNode(hasSetTextAction()).assertExists()
        }
    }
}
