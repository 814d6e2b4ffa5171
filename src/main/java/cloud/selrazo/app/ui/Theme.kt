/*
 * Supplies the app-wide Compose theme. It holds fixed light and dark Material colour schemes, a
 * matching pair of extra colour sets, and one font family. The dark flag passed to NahjTheme picks
 * which scheme and which extra set are used. NahjTheme builds the typography from that one font
 * family and provides the extra colours and a right-to-left layout through composition locals. It
 * then wraps the content in MaterialTheme, so code inside sees both the Material values and the
 * extra colours.
 */
package cloud.selrazo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import cloud.selrazo.app.R

// Light and dark Material 3 colour schemes; roles left out keep the Material defaults.
private val Light = lightColorScheme(
    primary = Color(0xFF8E6418),
    onPrimary = Color(0xFFFFFDF8),
    primaryContainer = Color(0xFFF6ECD8),
    onPrimaryContainer = Color(0xFF6B4D12),
    secondary = Color(0xFF0E2F38),
    onSecondary = Color(0xFFFFFDF8),
    secondaryContainer = Color(0xFFE4EEEA),
    onSecondaryContainer = Color(0xFF0E2F38),
    tertiary = Color(0xFF1F6F63),
    background = Color(0xFFF7F1E6),
    onBackground = Color(0xFF2B2117),
    surface = Color(0xFFFFFDF8),
    onSurface = Color(0xFF2B2117),
    surfaceVariant = Color(0xFFF3EBDB),
    onSurfaceVariant = Color(0xFF7D6B55),
    error = Color(0xFFA3301F),
    onError = Color(0xFFFFFDF8),
    errorContainer = Color(0xFFFDF1EE),
    onErrorContainer = Color(0xFFA3301F),
    outline = Color(0xFF8C7A60),
    outlineVariant = Color(0xFFE3D5BB),
    scrim = Color(0xFF211911),
    surfaceContainerLowest = Color(0xFFFFFDF8),
    surfaceContainer = Color(0xFFFBF6EC),
    surfaceContainerHigh = Color(0xFFF8F1E3),
    surfaceContainerHighest = Color(0xFFF3EBDB),
    surfaceContainerLow = Color(0xFFFFFDF8),
)

/**
 * Sets the same roles as Light, so switching the dark flag swaps every role the app sets and none
 * keeps its light value.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFDFB457),
    onPrimary = Color(0xFF241F19),
    primaryContainer = Color(0xFF382F1E),
    onPrimaryContainer = Color(0xFFDFB457),
    secondary = Color(0xFFC9A24B),
    onSecondary = Color(0xFF0E2F38),
    secondaryContainer = Color(0xFF2D2720),
    onSecondaryContainer = Color(0xFFDFB457),
    tertiary = Color(0xFF4FAE86),
    background = Color(0xFF1A1713),
    onBackground = Color(0xFFEFE7D8),
    surface = Color(0xFF241F19),
    onSurface = Color(0xFFEFE7D8),
    surfaceVariant = Color(0xFF2D2720),
    onSurfaceVariant = Color(0xFFB5A68D),
    error = Color(0xFFE8705C),
    onError = Color(0xFF241F19),
    errorContainer = Color(0xFF3A211C),
    onErrorContainer = Color(0xFFE8705C),
    outline = Color(0xFF9C8E77),
    outlineVariant = Color(0xFF3C342A),
    scrim = Color(0xFF000000),
    surfaceContainerLowest = Color(0xFF1A1713),
    surfaceContainer = Color(0xFF282219),
    surfaceContainerHigh = Color(0xFF2D2720),
    surfaceContainerHighest = Color(0xFF342D24),
    surfaceContainerLow = Color(0xFF241F19),
)

// Extra app colours outside the Material scheme, one set per mode.
private val LightExtra = NahjColors(
    Color(0xFFFBEEC4),
    Color(0xFF6B4D12),
    Color(0xFFE4EEEA),
    Color(0xFFF2C56B),
    Color(0xFF1F6F63),
    Color(0xFFF0F6F2),
    false,
)

/**
 * Arguments are positional, so their order must match the NahjColors constructor; the last value
 * is true here and false in LightExtra.
 */
private val DarkExtra = NahjColors(
    Color(0xFF4A3D1A),
    Color(0xFFF0C659),
    Color(0xFF1E3A2F),
    Color(0xFF8E6418),
    Color(0xFF4FAE86),
    Color(0xFF1E3A2F),
    true,
)

/**
 * Code composed outside NahjTheme reads the light extras. Because the local is static, a change of
 * value recomposes everything under the provider.
 */
val LocalNahjColors = staticCompositionLocalOf { LightExtra }

// One family for the whole app: a regular and a bold face.
val Aramesh = FontFamily(
    Font(R.font.aramesh),
    Font(R.font.aramesh_bold, FontWeight.Bold),
)

/**
 * Selects all colour sets from the single dark flag, so Material colours and extra colours always
 * come from the same mode.
 */
@Composable
fun NahjTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Builds each text style from the app font, with line height given separately from size; for
    // example, style(17, 30) is regular Aramesh at 17sp on a 30sp line.
    fun style(size: Int, line: Int, bold: Boolean = false) = TextStyle(
        fontFamily = Aramesh,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontSize = size.sp,
        lineHeight = line.sp,
    )
    // Roles not listed here, such as displayLarge, displayMedium and headlineLarge, keep the
    // Material defaults and so do not use Aramesh.
    val typography = Typography(
        displaySmall = style(32, 46, true),
        headlineMedium = style(27, 40, true),
        headlineSmall = style(23, 34, true),
        titleLarge = style(21, 32, true),
        titleMedium = style(17, 28, true),
        titleSmall = style(15, 24, true),
        bodyLarge = style(17, 30),
        bodyMedium = style(15, 26),
        bodySmall = style(13, 22),
        labelLarge = style(15, 24, true),
        labelMedium = style(13, 20, true),
        labelSmall = style(12, 18),
    )
    // The provider wraps MaterialTheme, so the right-to-left direction and the extra colours reach
    // everything the content composes.
    CompositionLocalProvider(
        // The app is always laid out right-to-left, whatever the device locale.
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalNahjColors provides if (dark) DarkExtra else LightExtra,
    ) {
        // Receives the typography built on this call, so every listed role uses Aramesh in both
        // modes.
        MaterialTheme(
            colorScheme = if (dark) Dark else Light,
            typography = typography,
            content = content,
        )
    }
}
