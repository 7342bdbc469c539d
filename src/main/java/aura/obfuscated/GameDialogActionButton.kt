package aura.obfuscated

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

// Action button of the game dialogs; tells the dialog's focus holder when it takes focus.
@Composable
fun GameDialogActionButton(text: String, modifier: Modifier = Modifier, onFocused: () -> Unit, onClick: () -> Unit, enabled: Boolean = true) =
    FeedbackTextButton(onClick = onClick, modifier = modifier.onFocusChanged { if (it.isFocused) onFocused() }, enabled = enabled) { Text(text) }
