/*
 * Draws one game in the launcher row as a cover two thirds as wide as it is high, its title and,
 * while its panel is open, a column of action buttons. Focus on the cover drives both the look and
 * the panel. Gaining focus sets the local focused flag and calls onOpenPanel, so the parent
 * decides which panel is open. The selection value is animated from isSelected or focus and
 * passed, with floatPhase, to the cover's graphics layer. isInteractive controls focus, the click
 * and every action button together.
 */
package aura.obfuscated

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.aura.console.R

/**
 * One launcher cover with its title; the open panel below it lists play (or continue), close for a
 * backgrounded game, manage and delete. Focusing the cover opens its panel.
 */
@Composable
internal fun LauncherGameTile(
    game: Game,
    isSelected: Boolean,
    isPanelOpen: Boolean,
    isInteractive: Boolean,
    isBackgrounded: Boolean,
    focusRequester: FocusRequester,
    actionHeight: Float,
    tileSpacing: Float,
    maxTileHeight: Float,
    tileHeight: Float,
    floatPhase: State<Float>,
    onOpenPanel: () -> Unit,
    onPlay: () -> Unit,
    onManage: () -> Unit,
    onClosePanel: () -> Unit,
    onQuit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = rememberAppStrings()
    var focused by remember { mutableStateOf(false) }
    // Animates between 0 and 1; either the parent's selection or this tile's own focus lifts the
    // cover, so a focused but unselected tile still looks selected.
    val selection = animateFloatAsState(if (isSelected || focused) 1f else 0f, label = "launcher-cover-selection")
    // A zero state kept across recompositions; nothing in this tile writes it.
    val noBackdrop = remember { mutableFloatStateOf(0f) }
    // Clamping keeps the cover within maxTileHeight; for example, tileHeight 400 with
    // maxTileHeight 360 gives a cover 360 high and 240 wide.
    val height = tileHeight.coerceAtMost(maxTileHeight)
    // Each tile adds half of tileSpacing after itself.
    Column(modifier.width((height * 2f / 3f).dp).padding(end = (tileSpacing / 2f).dp)) {
        GameCoverArtwork(
            game,
            Modifier
                .height(height.dp)
                .width((height * 2f / 3f).dp)
                .coverGraphicsLayer(selection, noBackdrop, floatPhase)
                .focusRequester(focusRequester)
                .focusProperties { canFocus = isInteractive }
                .onFocusChanged {
                    // The focused flag also picks the title colour below.
                    focused = it.isFocused
                    if (it.isFocused) onOpenPanel()
                }
                .launcherGameActions(game.id, isInteractive, isPanelOpen, true, onOpenPanel, onClosePanel, false)
                .clickable(enabled = isInteractive, onClick = feedbackAction(onPlay)),
        )
        // The title turns bright under the same condition as the selection animation, and it is
        // cut to one line with an ellipsis.
        Text(
            game.displayName(),
            modifier = Modifier.padding(top = 8.dp),
            color = if (isSelected || focused) launcherTitleColor() else mutedTextColor(),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A backgrounded game gets four actions: continue, close, manage and delete. Any other
        // game gets three: start, manage and delete.
        if (isPanelOpen) {
            val actions = buildList {
                // Each entry pairs a string resource with its callback; onPlay serves both start
                // and continue.
                add((if (isBackgrounded) R.string.aura_continue_game else R.string.aura_start_game) to onPlay)
                if (isBackgrounded) add(R.string.aura_close to onQuit)
                add(R.string.aura_manage to onManage)
                add(R.string.aura_delete_game_2 to onDelete)
            }
            // Every button is disabled along with the rest of the tile when it is not interactive.
            actions.forEach { (label, action) ->
                FeedbackTextButton(onClick = action, modifier = Modifier.height(actionHeight.dp), enabled = isInteractive) {
                    Text(strings(label), fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}
