/*
 * Gives Compose screens the app's fixed dark Material 3 colours; content wrapped in PGAppTheme
 * reads these instead of the library defaults.
 */
package uy.com.calsalio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// the app's colours (res/values/colors.xml)
private val PGColors = darkColorScheme(
    primary = Color(0xFF1565C0),
    secondary = Color(0xFF018786),
    background = Color(0xFF10233F),
    surface = Color(0xFF10233F),
    onPrimary = Color.White,
    onBackground = Color.White,
    onSurface = Color.White,
)

@Composable
fun PGAppTheme(content: @Composable () -> Unit) {
    // The same dark scheme applies in every system mode.
    MaterialTheme(colorScheme = PGColors, content = content)
}
