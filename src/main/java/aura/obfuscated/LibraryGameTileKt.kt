/*
 * Draws one game tile for a library grid: a 2:3 cover image, an optional check badge when the game
 * is installed, and a one-line title underneath. The tile counts as highlighted when the caller
 * passes selected or when it holds controller focus itself. That one condition drives a spring
 * animation that enlarges the cover, lifts the tile above its neighbours and switches the title
 * colour. The cover's layout coordinates are stored each time it is positioned, so a click can
 * report where the cover sits in the root.
 */
package aura.obfuscated

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import dev.aura.console.R

/**
 * Setting hidden only makes the cover transparent; the tile keeps its space and still reacts to
 * focus and clicks. Setting cancelUp blocks upward focus moves out of this tile.
 */
@Composable
fun LibraryGameTile(
    game: Game,
    selected: Boolean,
    installed: Boolean,
    hidden: Boolean,
    glow: State<Float>,
    onFocus: () -> Unit,
    onClick: (SelectionState) -> Unit,
    modifier: Modifier = Modifier,
    cancelUp: Boolean = false,
) {
    val strings = rememberAppStrings()
    // Tracks this tile's own focus, so it can highlight even while the caller's selected flag is
    // false.
    var controllerFocused by remember { mutableStateOf(false) }
    // Stays null until the cover has been positioned at least once.
    var tileCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The target is 1 when highlighted and 0 otherwise. A damping ratio below 1 lets the value
    // overshoot slightly before it settles.
    val mediaScale = animateFloatAsState(
        targetValue = if (selected || controllerFocused) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 210f),
        label = "library-cover-selection",
    )
    // Shared by the cover layer and glow drawing modifiers.
    val glowPhase = remember { mutableFloatStateOf(0f) }
    Column(
        modifier = modifier
            .zIndex(if (selected || controllerFocused) 1f else 0f)
            .controllerTopEdgeBounce()
            .focusProperties {
                // Cancel consumes an upward D-pad move, so focus stays on this tile instead of
                // moving.
                if (cancelUp) up = FocusRequester.Cancel
            }
            .onFocusChanged {
                controllerFocused = it.isFocused
                // onFocus fires only when focus is gained, never when it is lost.
                if (it.isFocused) onFocus()
            }
            .clickable(
                interactionSource = rememberFeedbackInteractions(),
                indication = null,
                onClick = feedbackAction {
                    // Bounds are looked up again on every call so the receiver sees the current layout.
                    val currentBounds = { tileCoordinates?.takeIf { it.isAttached }?.boundsInRoot() }
                    // The receiver gets both the bounds at click time and a function for reading
                    // them again later. Either can be null if the cover was never positioned or
                    // has been detached.
                    onClick(SelectionState(game, currentBounds(), currentBounds))
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val shape = RectangleShape
        val coverGlow = MaterialTheme.colorScheme.primary
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .graphicsLayer {
                    // At a mediaScale of 0.5 the cover is 1.05 times its size, and at 1 it is 1.10
                    // times.
                    scaleX = 1f + 0.10f * mediaScale.value
                    scaleY = scaleX
                    // Alpha 0 hides the cover without removing it from layout.
                    alpha = if (hidden) 0f else 1f
                }
                .coverGraphicsLayer(mediaScale, glowPhase, glow)
                .drawCoverGlowCache(mediaScale, glowPhase, coverGlow)
                .onGloballyPositioned { tileCoordinates = it }
                .clip(shape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The artwork fills the whole 2:3 box and is clipped to the rectangle shape.
            GameCoverArtwork(game, Modifier.fillMaxSize())
            // When installed, a 19dp translucent circle with a 12dp check sits in the cover's
            // bottom-right corner, inset by 5dp.
            if (installed) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(5.dp)
                        .size(19.dp)
                        .background(installedBadgeColor().copy(alpha = 0.85f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = strings(R.string.aura_installed),
                        modifier = Modifier.size(12.dp),
                        tint = highlightTextColor(),
                    )
                }
            }
        }
        // The title colour follows the same highlighted condition as the cover scale and the
        // zIndex.
        Text(
            text = game.displayName(),
            modifier = Modifier.padding(start = 3.dp, end = 3.dp, top = 10.dp),
            color = if (selected || controllerFocused) highlightTextColor() else mutedTextColor(),
            fontSize = 10.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
