package aura.obfuscated

import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.runtime.staticCompositionLocalOf

/** Where content registers its back handlers; null for content that must not take Back (an outgoing login step). */
internal val LocalBackRegistry = staticCompositionLocalOf<OnBackPressedDispatcherOwner?> { null }
