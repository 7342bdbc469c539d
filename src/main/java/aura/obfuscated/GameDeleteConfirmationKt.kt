/*
 * Shows a modal confirmation before a game's local data is deleted. It has a title, a body text
 * chosen by whether the game's id is invalid, an optional progress row and an optional error
 * message, followed by Cancel and Delete buttons. GameDeleteConfirmation wraps everything in a
 * Dialog and blocks dismissal while a delete runs. DialogLayout creates the action-focus holder
 * and bounds the size, and the nested composables lay out the surface, the scrolling text and the
 * button row. Buttons report focus back to the holder by index, so both action lists must keep the
 * same order: index 0 cancels and index 1 deletes.
 */
package aura.obfuscated

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.aura.console.R

private fun isFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun setFocused(
    focused: MutableState<Boolean>,
    value: Boolean,
) {
    focused.value = value
}

/**
 * Copies a button's focus into its own state, which drives that button's border width and fill.
 * When the button gains focus, it tells the holder which action index now has focus. Losing focus
 * only clears the local flag and does not notify the holder.
 */
private fun onButtonFocusChanged(
    holder: FocusRequesterHolder,
    index: Int,
    focused: MutableState<Boolean>,
    focusState: FocusState,
) {
    setFocused(
        focused = focused,
        value = focusState.isFocused,
    )
    if (isFocused(focused = focused)) {
        holder.onIndexSelected(index)
    }
}

/**
 * While a delete is in progress, dismiss requests are ignored, including back press and outside
 * taps. This matches the DialogProperties flags below, so the dialog cannot be closed mid-delete
 * through its own dismiss path.
 */
private fun onDialogDismiss(
    deleting: Boolean,
    onCancel: () -> Unit,
) {
    if (!deleting) {
        onCancel()
    }
}

@Composable
fun GameDeleteConfirmation(
    game: Game,
    deleting: Boolean,
    message: String?,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    val strings =
        rememberAppStrings()
    // Platform default width and window fitting are turned off, so DialogLayout's own safe-drawing
    // inset padding, margins and 560 dp width cap decide where the dialog sits and how wide it
    // gets.
    Dialog(
        onDismissRequest = {
            onDialogDismiss(
                deleting = deleting,
                onCancel = onCancel,
            )
        },
        properties =
            DialogProperties(
                dismissOnBackPress = !deleting,
                dismissOnClickOutside = !deleting,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        DialogLayout(
            game = game,
            onCancel = onCancel,
            onDelete = onDelete,
            deleting = deleting,
            strings = strings,
            message = message,
        )
    }
}

@Composable
private fun DialogLayout(
    game: Game,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    deleting: Boolean,
    strings: LocalizedStrings,
    message: String?,
) {
    // Order matters here. This list must match the one built in DialogActions, because each button
    // looks up its focus requester by the same index.
    val actions =
        listOf(
            onCancel,
            onDelete,
        )
    // The focus state is keyed on the game id and starts at index 0, which is Cancel. Back
    // navigation handled by the holder goes to onCancel, and the holder is passed enabled = false
    // while deleting.
    val actionFocus =
        rememberDialogActionFocus(
            key = game.id,
            actions = actions,
            onDismiss = onCancel,
            initialIndex = 0,
            enabled = !deleting,
        )
    // Insets are applied first, then 24 dp horizontal and 16 dp vertical margins, then the width
    // cap. On a wide window the content is therefore at most 560 dp wide. BoxWithConstraints
    // exposes the remaining maxHeight so DialogBox can bound its height.
    BoxWithConstraints(
        modifier =
            Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(
                    horizontal = 24.dp,
                    vertical = 16.dp,
                ).widthIn(max = 560.dp),
        propagateMinConstraints = false,
    ) {
        DialogBox(
            strings = strings,
            game = game,
            deleting = deleting,
            message = message,
            onCancel = onCancel,
            onDelete = onDelete,
            holder = actionFocus,
            scope = this,
        )
    }
}

@Composable
private fun DialogBox(
    strings: LocalizedStrings,
    game: Game,
    deleting: Boolean,
    message: String?,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    holder: FocusRequesterHolder,
    scope: BoxWithConstraintsScope,
) {
    // The surface height is capped at the box's maxHeight, so a long body or error message cannot
    // push the dialog past the safe area. Any overflow is absorbed by the scrolling intro inside.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(max = scope.maxHeight),
        shape = RoundedCornerShape(24.dp),
        color = AuraColors.surface,
    ) {
        DialogContent(
            strings = strings,
            game = game,
            deleting = deleting,
            message = message,
            onCancel = onCancel,
            onDelete = onDelete,
            holder = holder,
        )
    }
}

@Composable
private fun DialogContent(
    strings: LocalizedStrings,
    game: Game,
    deleting: Boolean,
    message: String?,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    holder: FocusRequesterHolder,
) {
    Column(
        modifier =
            Modifier
                .padding(24.dp),
    ) {
        // weight(1f, fill = false) lets the intro take only the height it needs, but shrink when
        // the cap is reached. The action row below then stays on screen and the intro text scrolls
        // instead.
        DialogIntro(
            strings = strings,
            game = game,
            deleting = deleting,
            message = message,
            modifier =
                Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth(),
        )
        // The actions sit outside the scrolling column, so the buttons are never scrolled out of
        // view.
        DialogActions(
            strings = strings,
            deleting = deleting,
            onCancel = onCancel,
            onDelete = onDelete,
            holder = holder,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
        )
    }
}

@Composable
private fun DialogIntro(
    strings: LocalizedStrings,
    game: Game,
    deleting: Boolean,
    message: String?,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement =
            Arrangement.spacedBy(
                space =
                    16.dp,
            ),
    ) {
        Text(
            text =
                strings.getFormattedString(
                    id =
                        R.string.aura_delete_game,
                ),
            style = MaterialTheme.typography.headlineSmall,
            color = AuraColors.onSurface,
        )
        // Games whose id is invalid get the local-only confirmation text, and all others get the
        // text about local files and download. Both resources take the game name as their single
        // format argument.
        val bodyResource =
            if (game.isInvalidId) {
                R.string.aura_local_delete_confirmation
            } else {
                R.string.aura_delete_the_local_game_files_and_download
            }
        Text(
            text =
                strings.getFormattedString(
                    id = bodyResource,
                    args =
                        arrayOf(
                            game.name,
                        ),
                ),
            color = AuraColors.onSurface.copy(alpha = 0.8f),
        )
        // The progress row appears only while deleting, which is also when both buttons are
        // disabled.
        if (deleting) {
            DeletingIndicator(strings = strings)
        }
        // The message is passed through strings.localize before it is shown and is drawn in the
        // theme's error color. A null message hides the row entirely.
        if (message != null) {
            Text(
                text = strings.localize(message),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun DeletingIndicator(strings: LocalizedStrings) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = AuraColors.onSurface,
            strokeWidth = 2.dp,
        )
        Text(
            text =
                strings.getFormattedString(
                    id =
                        R.string.aura_deleting_game,
                ),
            color = AuraColors.onSurface,
        )
    }
}

@Composable
private fun DialogActions(
    strings: LocalizedStrings,
    deleting: Boolean,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    holder: FocusRequesterHolder,
    modifier: Modifier,
) {
    val actions =
        listOf(
            onCancel,
            onDelete,
        )

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each iteration remembers its own focus flag, so the two buttons track focus
        // independently. The index is shared with the holder's requesters and with ButtonLabel.
        actions.forEachIndexed { index, onClick ->
            val focused =
                remember { mutableStateOf(false) }
            val actionBorderWidth =
                if (isFocused(focused)) {
                    2.dp
                } else {
                    1.dp
                }
            // The outline alpha drops from 0.6 to 0.3 while deleting, which dims the border of the
            // disabled buttons.
            val contentAlpha =
                if (deleting) {
                    0.3f
                } else {
                    0.6f
                }

            // Focus raises the fill alpha from 0.08 to 0.18, in step with the border growing from
            // 1 dp to 2 dp above.
            val backgroundAlpha =
                if (isFocused(focused)) {
                    0.18f
                } else {
                    0.08f
                }

            // holder.requesters[index] requires the holder to hold at least two requesters, one
            // per action. Each button takes half the row width through weight(1f) and is at least
            // 48 dp tall.
            FeedbackOutlinedButton(
                onClick = onClick,
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .focusRequester(holder.requesters[index])
                        .onFocusChanged {
                            onButtonFocusChanged(
                                holder = holder,
                                index = index,
                                focused = focused,
                                focusState = it,
                            )
                        },
                enabled = !deleting,
                shape = RoundedCornerShape(24.dp),
                border =
                    BorderStroke(
                        width = actionBorderWidth,
                        color =
                            AuraColors.onSurface.copy(
                                alpha = contentAlpha,
                            ),
                    ),
                colors =
                    ButtonDefaults.outlinedButtonColors(
                        containerColor = AuraColors.onSurface.copy(alpha = backgroundAlpha),
                        contentColor = AuraColors.onSurface,
                    ),
            ) {
                ButtonLabel(
                    index = index,
                    strings =
                        strings,
                )
            }
        }
    }
}

/**
 * The RowScope receiver is unused and only limits this label to being called inside a Row. Index 1
 * gets a delete icon and an 8 dp gap before its text. Index 0 shows the cancel string, and any
 * other index falls through to the delete label.
 */
@Suppress("UnusedReceiverParameter")
@Composable
private fun RowScope.ButtonLabel(
    index: Int,
    strings: LocalizedStrings,
) {
    if (index == 1) {
        Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(
        text = strings.getFormattedString(
            id =
                if (index == 0) {
                    R.string.aura_cancel
                } else {
                    R.string.aura_delete_game_2
                },
        ),
    )
}
