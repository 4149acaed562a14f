// The program's start under Robolectric (not a test: the normal test run does not run it).
// Starts the stand-in servers (stubs/devices.json), points the app's config-server settings at
// them, launches MainActivity, types the code given with -Dcode=... into the field and presses the
// button as a user would, then prints what the screen shows and the URL the web view loaded.
//   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcode=ABCD1234
import android.app.Activity
import android.provider.Settings
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ConfigServer
import stubs.StubServer
import stubs.WebAppServer
import uy.com.calsalio.MainActivity
import uy.com.calsalio.R

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val code = System.getProperty("code", "")
        val data = StubServer.defaultDataFile()
        WebAppServer(data).start().use { web ->
            (ConfigServer(data, web.baseUrl).start() as ConfigServer).use { cfg ->
                System.setProperty("pgapp.config.url", cfg.url)
                System.setProperty("pgapp.config.user", cfg.user)
                System.setProperty("pgapp.config.pass", cfg.password)
                println("Stand-ins: config server ${cfg.url}, web app server ${web.baseUrl}")

                // the device's id, as a real device has one
                Settings.Secure.putString(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver,
                    Settings.Secure.ANDROID_ID, "5f1c0a2b3d4e6f70")
                ActivityScenario.launch(MainActivity::class.java).use {
                    compose.waitForIdle()
                    println("Pantalla: " + screenText(compose))
                    println("Código ingresado: $code")
                    compose.onNode(hasSetTextAction()).performTextInput(code)
                    compose.onNodeWithText("Validar").performClick()

                    val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
                    var webIntent: android.content.Intent? = null
                    compose.waitUntil(20_000) {
                        generateSequence { app.nextStartedActivity }
                            .firstOrNull { it.component?.className == "uy.com.calsalio.WebViewActivity" }?.let { webIntent = it }
                        webIntent != null || compose.onAllNodesWithText("Aceptar").fetchSemanticsNodes().isNotEmpty()
                    }
                    println("Pantalla: " + screenText(compose))
                    val intent = webIntent ?: return
                    ActivityScenario.launch<Activity>(intent).use { webScenario ->
                        compose.waitForIdle()
                        webScenario.onActivity { a ->
                            val wv = a.findViewById<WebView>(R.id.webView)
                            println("Web app (${a.javaClass.simpleName}) cargada: ${wv?.let { shadowOf(it).lastLoadedUrl }}")
                        }
                    }
                }
            }
        }
    }

    /** every text on the screen (all windows, dialogs too) */
    private fun screenText(compose: ComposeTestRule): String =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n ->
                (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })
            }.joinToString(" | ")
}
