/*
 * Lays out a top bar and an optional bottom bar over full-size content, and hands the bars'
 * heights to the content as padding. The bars are subcomposed and measured first. Their heights
 * become the insets. Only then is the content subcomposed, so its slot depends on the bars'
 * measurements.
 */
package aura.obfuscated

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout

@Composable
internal fun ConsoleOverlayLayout(
    modifier: Modifier = Modifier,
    top: @Composable () -> Unit,
    bottom: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    SubcomposeLayout(modifier) { constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val topPlaceables = subcompose(ScreenRegion.TOP, top).map { it.measure(loose) }
        val bottomPlaceables = subcompose(ScreenRegion.BOTTOM, bottom).map { it.measure(loose) }
        // The tallest child sets the inset, so children of 56px and 48px give 56. A slot with no
        // children gives 0.
        val topHeight = topPlaceables.maxOfOrNull { it.height } ?: 0
        val bottomHeight = bottomPlaceables.maxOfOrNull { it.height } ?: 0
        val insets = PaddingValues(top = topHeight.toDp(), bottom = bottomHeight.toDp())
        val contentPlaceables =
            subcompose(ScreenRegion.CONTENT) { content(insets) }
                .map { it.measure(constraints) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Content is placed first, so the bars draw on top of it.
            contentPlaceables.forEach { it.placeRelative(0, 0) }
            topPlaceables.forEach { it.placeRelative(0, 0) }
            // Bottom bar is anchored to the bottom edge.
            bottomPlaceables.forEach { it.placeRelative(0, constraints.maxHeight - it.height) }
        }
    }
}
