/*
 * Shows a compact row with the current game session's cover art, its name and a running or closing
 * status. When the input session turns null, the row keeps showing the last non-null session. A
 * SideEffect updates the remembered session only after a composition succeeds, so a null input
 * never overwrites it. Accessibility services read the row as one merged description, because the
 * artwork and the text column clear their own semantics.
 */
package aura.obfuscated

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.aura.console.R

@Composable
internal fun LauncherRunningGame(
    runningGame: RunningGameSession?,
    highContrast: Boolean,
) {
    // keeps showing the last known game while the current one is null
    var lastRunningGame by remember { mutableStateOf(runningGame) }
    SideEffect {
        if (runningGame != null) {
            lastRunningGame = runningGame
        }
    }
    // Example: inputs A, then null, then B display A, A, B. If the very first input is null,
    // nothing is drawn, but the Box still takes its minimum height.
    val stableRunningGame = runningGame ?: lastRunningGame
    val strings = currentAppStrings()
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (highContrast) 48.dp else 64.dp)
                .padding(horizontal = 24.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        stableRunningGame?.let { game ->
            val status =
                strings.getFormattedString(
                    if (game.closing) {
                        R.string.aura_game_closing
                    } else {
                        R.string.aura_game_running
                    },
                )
            Row(
                modifier =
                    Modifier
                        .widthIn(max = 320.dp)
                        .semantics(mergeDescendants = true) {
                            // The row is announced as the name, a comma, then the status, for
                            // example "Chess, " followed by the closing string while that session
                            // is closing.
                            contentDescription = "${game.name}, $status"
                        },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The artwork gets a Game built from only the session's id and name. Its semantics
                // are cleared so it is not announced apart from the row's merged description.
                GameCoverArtwork(
                    game =
                        Game(
                            id = game.gameId,
                            name = game.name,
                        ),
                    modifier =
                        Modifier
                            .size(24.dp, 36.dp)
                            .clip(RectangleShape)
                            .clearAndSetSemantics { },
                )
                // weight(1f, fill = false) lets the column shrink inside the 320 dp row, so a long
                // name ellipsizes instead of pushing past the edge.
                Column(
                    modifier =
                        Modifier
                            .padding(start = 10.dp)
                            .weight(1f, fill = false)
                            .clearAndSetSemantics { },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The name is cut to one line with an ellipsis. The status text below has no
                    // line limit.
                    Text(
                        text = game.name,
                        color = launcherTitleColor(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = status,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp,
                        lineHeight = 14.sp,
                    )
                }
            }
        }
    }
}
