/*
 * Cross-fades between console pages keyed by destination and keeps each destination's saveable
 * state. During a fade both pages compose. A page is active only if its destination equals the
 * current page's and the surrounding LocalActive is true. The other page is inert: it gets no
 * focus, keys, pointer input or semantics, sees LocalActive false and has no feedback controller.
 */
package aura.obfuscated

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics

@Composable
internal fun ConsolePageTransition(
    page: ConsolePageSnapshot,
    modifier: Modifier = Modifier,
    content: @Composable (ConsolePageSnapshot, Boolean) -> Unit,
) {
    // Keyed by destination, so state kept with rememberSaveable inside a page is restored when
    // that destination comes back.
    val slots = rememberSaveableStateHolder()
    val feedback = LocalFeedbackController.current
    val active = LocalActive.current

    // Because contentKey is the destination, a new snapshot for the same destination updates in
    // place without a fade.
    AnimatedContent(
        targetState = page,
        modifier = modifier,
        transitionSpec = { fadeTransition() },
        label = "console-page",
        contentKey = { it.destination },
    ) { target ->
        val targetActive = active &&
            target.destination == page.destination
        // Pages that are animating out neither take focus, keys, pointer input nor semantics.
        val contentModifier = Modifier
            .fillMaxSize()
            .focusProperties { if (!targetActive) this.canFocus = false }
            .onPreviewKeyEvent { !targetActive }
            .pointerInput(targetActive) {
                // pointerInput restarts whenever targetActive changes; while inactive it consumes
                // every event in the Initial pass, before any child sees it.
                if (!targetActive) {
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial)
                                .changes.forEach { it.consume() }
                        }
                    }
                }
            }
            .then(
                if (targetActive) {
                    Modifier
                } else {
                    // Hides the outgoing page from accessibility services.
                    Modifier.clearAndSetSemantics { }
                },
            )
        slots.SaveableStateProvider(target.destination) {
            // Inner content sees this page's own activity and gets no feedback controller while
            // inactive.
            CompositionLocalProvider(
                LocalActive provides targetActive,
                LocalFeedbackController provides
                    if (targetActive) feedback else null,
            ) {
                Box(contentModifier, contentAlignment = Alignment.TopStart) {
                    content(target, targetActive)
                }
            }
        }
    }
}

/**
 * Both fades run together for the same duration; using null turns off the size animation between
 * pages.
 */
private fun <S> AnimatedContentTransitionScope<S>.fadeTransition(): ContentTransform =
    (
        fadeIn(tween(TRANSITION_DURATION_MS, easing = FastOutSlowInEasing)) togetherWith
            fadeOut(tween(TRANSITION_DURATION_MS, easing = FastOutSlowInEasing))
        ) using null

/**
 * Both fades use this value and run at once, so a page switch takes 280 ms overall, not 560.
 */
internal const val TRANSITION_DURATION_MS = 280
