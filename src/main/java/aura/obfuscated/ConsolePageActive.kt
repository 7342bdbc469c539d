/*
 * Holds one composition flag telling a page whether it is active; it is true unless provided, and
 * SettingsTransition provides false to a page fading out.
 */
package aura.obfuscated

import androidx.compose.runtime.staticCompositionLocalOf

internal object ConsolePageTransition {
    /**
     * Static, so changing it recomposes everything under its provider.
     */
    @JvmStatic val LocalActive = staticCompositionLocalOf { true }
}

internal val LocalActive get() = ConsolePageTransition.LocalActive

// The same flag under the names the pages use.
internal val LocalPageActive get() = ConsolePageTransition.LocalActive
internal val LocalConsolePageActive get() = ConsolePageTransition.LocalActive
internal val LocalContentActive get() = ConsolePageTransition.LocalActive
internal val LocalInteractionEnabled get() = ConsolePageTransition.LocalActive
