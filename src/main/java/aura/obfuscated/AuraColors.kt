/*
 * Maps many role names onto a few MaterialTheme colour-scheme slots (primary, background, surface,
 * onBackground, onSurface and onSurfaceVariant), plus one label text style. Each accessor is a
 * read-only composable, so it can only be called during composition. It returns the scheme of the
 * nearest enclosing MaterialTheme and changes when that theme does. The same slot is reachable
 * under several names, as AuraColors members and as top-level functions and properties. Changing
 * one slot in the theme therefore moves every name mapped to it. A few names exist both in the
 * object and at top level with different slots.
 */
package aura.obfuscated

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

// Named colour roles used by the screens, each read from the current colour scheme (AuraTheme).

/** Colour roles grouped under one name, for screens that reach them as AuraColors.x. */
object AuraColors {
    /**
     * surface and onSurface are the panel pair. TitleColor and MutedColor give the same slots as
     * the top-level titleColor() and mutedTextColor().
     */
    val surface: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface
    val onSurface: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface
    val TitleColor: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onBackground
    val MutedColor: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant

    /**
     * accent() and iconTint() both give primary, so icons tinted with iconTint() always match the
     * accent.
     */
    @Composable @ReadOnlyComposable fun accent() = MaterialTheme.colorScheme.primary
    @Composable @ReadOnlyComposable fun primaryText() = MaterialTheme.colorScheme.onBackground
    @Composable @ReadOnlyComposable fun mutedText() = MaterialTheme.colorScheme.onSurfaceVariant
    @Composable @ReadOnlyComposable fun backgroundColor() = MaterialTheme.colorScheme.background
    /**
     * AuraColors.surfaceColor() gives the surface slot, while the top-level surfaceColor() gives
     * background.
     */
    @Composable @ReadOnlyComposable fun surfaceColor() = MaterialTheme.colorScheme.surface
    @Composable @ReadOnlyComposable fun iconTint() = MaterialTheme.colorScheme.primary
    /**
     * AuraColors.titleColor() gives onSurface, while the top-level titleColor() gives
     * onBackground. Which one a call reaches decides the colour on schemes where the two slots
     * differ.
     */
    @Composable @ReadOnlyComposable fun titleColor() = MaterialTheme.colorScheme.onSurface
    @Composable @ReadOnlyComposable fun bodyColor() = MaterialTheme.colorScheme.onSurfaceVariant

    /** Small caps-like label: medium weight over the scheme's label style. */
    @Composable @ReadOnlyComposable
    fun labelStyle(): TextStyle = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium)
}

/**
 * Property forms of the same slots as primaryTextColor(), mutedTextColor() and accentColor().
 */
val AuraTextPrimary: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onBackground
val AuraTextSecondary: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
val AuraAccent: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.primary

// Text on the app background.
@Composable @ReadOnlyComposable fun textColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun primaryTextColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun highlightTextColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun bodyTextColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun titleColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun headerColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun launcherTitleColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun contentColor() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun unfocusedContentColor() = MaterialTheme.colorScheme.onBackground
/**
 * unfocusedOnPrimary is onBackground while focusedOnPrimary is primary, so a focus change moves
 * text between those two slots.
 */
@Composable @ReadOnlyComposable fun unfocusedOnPrimary() = MaterialTheme.colorScheme.onBackground
@Composable @ReadOnlyComposable fun highlightColor() = MaterialTheme.colorScheme.onBackground
/**
 * progressBase pairs with progressPrimary: onBackground for the base, primary for the fill.
 */
@Composable @ReadOnlyComposable fun progressBase() = MaterialTheme.colorScheme.onBackground

// Secondary text and inactive icons.
@Composable @ReadOnlyComposable fun mutedTextColor() = MaterialTheme.colorScheme.onSurfaceVariant
@Composable @ReadOnlyComposable fun auraMutedColor() = MaterialTheme.colorScheme.onSurfaceVariant
@Composable @ReadOnlyComposable fun unselectedTextColor() = MaterialTheme.colorScheme.onSurfaceVariant
@Composable @ReadOnlyComposable fun inactiveIconColor() = MaterialTheme.colorScheme.onSurfaceVariant

// Accent.
@Composable @ReadOnlyComposable fun accentColor() = MaterialTheme.colorScheme.primary
@Composable @ReadOnlyComposable fun auraAccentColor() = MaterialTheme.colorScheme.primary
@Composable @ReadOnlyComposable fun focusedOnPrimary() = MaterialTheme.colorScheme.primary
@Composable @ReadOnlyComposable fun progressPrimary() = MaterialTheme.colorScheme.primary
@Composable @ReadOnlyComposable fun installedBadgeColor() = MaterialTheme.colorScheme.primary
@Composable @ReadOnlyComposable fun particleColor() = MaterialTheme.colorScheme.primary

// Backgrounds and panels.
@Composable @ReadOnlyComposable fun startupBackgroundColor() = MaterialTheme.colorScheme.background
/**
 * This top-level surfaceColor() is the app background, not the surface slot; auraSurfaceColor() is
 * the one that gives surface.
 */
@Composable @ReadOnlyComposable fun surfaceColor() = MaterialTheme.colorScheme.background
@Composable @ReadOnlyComposable fun auraSurfaceColor() = MaterialTheme.colorScheme.surface
@Composable @ReadOnlyComposable fun auraOnSurfaceColor() = MaterialTheme.colorScheme.onSurface
