package aura.obfuscated

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier

/** The pages use these names for the settings page kinds and destinations. */
typealias SettingsSection = ControllerPageKind
typealias SettingsPage = SettingsDestination

/** The login screen's name for the onboarding steps. */
typealias LoginStep = OnboardingStep

/**
 * Settings pages. parent is the page Back returns to; SettingsDestination.navigateTo only opens
 * direct children of the current page.
 */
enum class ControllerPageKind(val parent: ControllerPageKind? = null) {
    ROOT,

    ACCOUNT(ROOT),
    SIGN_OUT(ACCOUNT),

    CONTROLLER(ROOT),
    CONTROLLER_CUSTOM(CONTROLLER),
    CONTROLLER_BINDING(CONTROLLER_CUSTOM),
    CONTROLLER_GAME_MENU(CONTROLLER),
    CONTROLLER_KEYBOARD_MOUSE(CONTROLLER),
    KEYBOARD_MOUSE_MENU(CONTROLLER_KEYBOARD_MOUSE),
    KEYBOARD_MOUSE_GAME(CONTROLLER_KEYBOARD_MOUSE),
    KEYBOARD_MOUSE_HYBRID(CONTROLLER_KEYBOARD_MOUSE),
    KEYBOARD_MOUSE_SPEED(CONTROLLER_KEYBOARD_MOUSE),
    KEYBOARD_MOUSE_BINDING_MENU(KEYBOARD_MOUSE_MENU),
    KEYBOARD_MOUSE_BINDING_GAME(KEYBOARD_MOUSE_GAME),
    KEYBOARD_MOUSE_BINDING_HYBRID(KEYBOARD_MOUSE_HYBRID),

    VIBRATION(ROOT),
    VIBRATION_OUTPUT(VIBRATION),
    VIBRATION_STRENGTH(VIBRATION),

    COMPONENT_UPDATES(ROOT),
    AUTOMATIC_UPDATES(COMPONENT_UPDATES),
    UPDATE_DETAILS(COMPONENT_UPDATES),
    RESTORE_COMPONENTS(COMPONENT_UPDATES),
    COMPONENT(COMPONENT_UPDATES),

    GAMES_MANAGEMENT(ROOT),
    // GAME_OPTIONS and its children take the game's id as argument.
    GAME_OPTIONS(GAMES_MANAGEMENT),
    GAME_STABILITY(GAME_OPTIONS),
    GAME_RESOLUTION(GAME_OPTIONS),
    GAME_FRAME_RATE(GAME_OPTIONS),
    GAME_ESYNC(GAME_OPTIONS),
    GAME_COMPILER_THREADS(GAME_OPTIONS),
    GAME_SINGLE_PLAYER(GAME_OPTIONS),
    GAME_SKIP_STEAM_CLIENT(GAME_OPTIONS),
    GAME_SOUTHPARK_LOW_VA(GAME_OPTIONS),

    APPEARANCE(ROOT),
    LANGUAGE(ROOT),
    SOUND(ROOT),

    ADVANCED(ROOT),
    RUNTIME(ADVANCED),
    FILES(ADVANCED),
    AUDIO(ADVANCED),
    AUDIO_LATENCY(AUDIO),
    PERFORMANCE(ADVANCED),
    COMPILER_THREADS(PERFORMANCE),
    VULKAN(ADVANCED),
    CRASH(ADVANCED),
    LAUNCH_REPORT(CRASH),
    CRASH_REPORT(CRASH),
    STABILITY(ADVANCED),
    DEBUG(ADVANCED),
    UBISOFT_TRACE(DEBUG),
}

/**
 * Fades between settings pages; a page that is fading out is not active, so it takes no input.
 */
@Composable
fun SettingsTransition(
    target: SettingsDestination,
    modifier: Modifier = Modifier,
    content: @Composable (SettingsDestination) -> Unit,
) {
    val active = LocalActive.current
    AnimatedContent(
        targetState = target,
        modifier = modifier,
        transitionSpec = {
            fadeIn(tween(SETTINGS_TRANSITION_MS, easing = FastOutSlowInEasing)) togetherWith
                fadeOut(tween(SETTINGS_TRANSITION_MS, easing = FastOutSlowInEasing))
        },
        label = "settings-page",
        contentKey = { it.toRoute() },
    ) { page ->
        CompositionLocalProvider(LocalActive provides (active && page == target)) {
            content(page)
        }
    }
}

private const val SETTINGS_TRANSITION_MS = 180
