package aura.obfuscated

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Accent seed shared by the dark scheme's primary and surface tint and the light scheme's inverse primary. */
val seedColor = Color(0xFFB6E64A)

/**
 * Keep background luminance at or below 0.5. AppBackdropGlow picks its dark glow only below that
 * threshold. inversePrimary here must match lightScheme.primary, since each scheme's inverse
 * primary mirrors the other's primary.
 */
val darkScheme = darkColorScheme(
    primary = seedColor,
    onPrimary = Color(0xFF0B1008),
    primaryContainer = Color(0xFF30461A),
    onPrimaryContainer = Color(0xFFD4F59A),
    secondary = Color(0xFFB8C3AB),
    onSecondary = Color(0xFF25331A),
    secondaryContainer = Color(0xFF34452A),
    onSecondaryContainer = Color(0xFFDCE8C8),
    tertiary = Color(0xFF9ED4A6),
    onTertiary = Color(0xFF10391F),
    tertiaryContainer = Color(0xFF285234),
    onTertiaryContainer = Color(0xFFBCF2C2),
    background = Color(0xFF0B1008),
    onBackground = Color(0xFFF1F6E8),
    surface = Color(0xFF10170D),
    onSurface = Color(0xFFF1F6E8),
    surfaceVariant = Color(0xFF263020),
    onSurfaceVariant = Color(0xFFB8C3AB),
    outline = Color(0xFF849374),
    outlineVariant = Color(0xFF3B4A31),
    scrim = Color(0xFF000000),
    inverseSurface = Color(0xFFE5EBD8),
    inverseOnSurface = Color(0xFF26301E),
    inversePrimary = Color(0xFF496900),
    surfaceTint = seedColor,
    surfaceDim = Color(0xFF0B1008),
    surfaceBright = Color(0xFF222C1C),
    surfaceContainerLowest = Color(0xFF070B05),
    surfaceContainerLow = Color(0xFF0E160A),
    surfaceContainer = Color(0xFF141D10),
    surfaceContainerHigh = Color(0xFF1B2416),
    surfaceContainerHighest = Color(0xFF222C1C)
)

/**
 * Keep background luminance above 0.5 so AppBackdropGlow picks the light glow. primary and
 * surfaceTint match darkScheme.inversePrimary, and inversePrimary is the seed, mirroring the dark
 * scheme.
 */
val lightScheme = lightColorScheme(
    primary = Color(0xFF496900),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD7EEB0),
    onPrimaryContainer = Color(0xFF203300),
    secondary = Color(0xFF424D37),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFE0EACF),
    onSecondaryContainer = Color(0xFF26341D),
    tertiary = Color(0xFF2C6740),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFC6EEC9),
    onTertiaryContainer = Color(0xFF15391F),
    background = Color(0xFFF6F7EB),
    onBackground = Color(0xFF172013),
    surface = Color(0xFFF1F3E5),
    onSurface = Color(0xFF172013),
    surfaceVariant = Color(0xFFE0E7D5),
    onSurfaceVariant = Color(0xFF424D37),
    outline = Color(0xFF69765D),
    outlineVariant = Color(0xFFC0CCB1),
    inverseSurface = Color(0xFF26301E),
    inverseOnSurface = Color(0xFFF1F6E8),
    inversePrimary = seedColor,
    surfaceTint = Color(0xFF496900),
    surfaceDim = Color(0xFFD9E2CB),
    surfaceBright = Color(0xFFF9FCF5),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF2F6EB),
    surfaceContainer = Color(0xFFECF1E2),
    surfaceContainerHigh = Color(0xFFE6EDDB),
    surfaceContainerHighest = Color(0xFFDFE7D3)
)

/** App background color of the current color scheme. */
@get:Composable
@get:ReadOnlyComposable
internal val AppBackground: Color
    get() = MaterialTheme.colorScheme.background

/** Text color on the app background. */
@get:Composable
@get:ReadOnlyComposable
internal val AppText: Color
    get() = MaterialTheme.colorScheme.onBackground

/** Secondary text color on the app background. */
@get:Composable
@get:ReadOnlyComposable
internal val AppMutedText: Color
    get() = MaterialTheme.colorScheme.onSurfaceVariant

/** Panel fill color, taken from the scheme's surface. */
@get:Composable
@get:ReadOnlyComposable
internal val AppPanel: Color
    get() = MaterialTheme.colorScheme.surface

/** Themed interaction/accent color sourced from the current color scheme. */
@get:Composable
@get:ReadOnlyComposable
internal val AppAccent: Color
    get() = MaterialTheme.colorScheme.primary

/** App-background glow, chosen by whether the current background is light or dark. */
@get:Composable
@get:ReadOnlyComposable
internal val AppBackdropGlow: Color
    get() = if (AppBackground.luminance() > 0.5f) Color(0xFFE7EDD7) else Color(0xFF1B2B11)

/** The seed accent itself, for drawing code that runs outside composition. */
fun seedColorFrom(): Color = seedColor

/** Backdrop glow for screens that ask for it by role. */
@Composable
@ReadOnlyComposable
fun glowColor(): Color = AppBackdropGlow

/** Text style with a soft shadow in the background color to keep text readable without a header bar. */
@Composable
internal fun floatingHeaderTextStyle(): TextStyle {
    val background = AppBackground
    // At 0.95 alpha the halo nearly hides whatever lies behind the text.
    val scrimColor = background.copy(alpha = 0.95f)
    val density = LocalDensity.current
    // Shadow.blurRadius is in pixels, so 3.dp is converted with the current density. At density
    // 2.0 it becomes 6 px.
    val blurRadius = with(density) { 3.dp.toPx() }
    // A zero offset centers the shadow behind each glyph, giving an even halo rather than a drop
    // shadow.
    return TextStyle(
        shadow = Shadow(
            color = scrimColor,
            offset = Offset.Zero,
            blurRadius = blurRadius
        )
    )
}

/** Provides the scheme's onBackground as the default content color. */
@Composable
private fun contentColorProvider(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    // This sits inside MaterialTheme's content, so the default content color follows the scheme
    // passed in.
    CompositionLocalProvider(
        LocalContentColor provides colorScheme.onBackground,
        content = content
    )
}

/** Configures Material components and default content color for either resolved scheme. */
@Composable
private fun selectedThemedContent(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = { contentColorProvider(colorScheme, content) }
    )
}

/**
 * Root theme: it picks the dark or light scheme from the app appearance and the system setting,
 * then applies it.
 */
@Composable
fun AuraTheme(content: @Composable () -> Unit) {
    val appearance = rememberAppAppearance()
    // resolve receives the system dark-mode flag. A true result selects darkScheme and false
    // selects lightScheme, so the app setting can override the system.
    val colorScheme = if (appearance.resolve(isSystemInDarkTheme())) darkScheme else lightScheme
    // Everything provided by ProvideInteractionFeedback is visible to the themed content below it.
    ProvideInteractionFeedback {
        selectedThemedContent(colorScheme, content)
    }
}
