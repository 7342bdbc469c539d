/*
 * Puts an invisible 1 dp focusable box into a dialog so that controller keys reach the given
 * callbacks. The preview handler sees each event first, then onKeyEvent. Only if onKeyEvent
 * declines are B, Back and Escape treated as cancel. Focus is requested once when the box enters
 * composition, and a failed request is ignored.
 */
package aura.obfuscated

import android.view.KeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

/**
 * Takes a controller's keys inside a dialog: it holds focus when the dialog opens, hands key events
 * to the handlers, and B, Back or Escape cancels the dialog.
 */
@Composable
fun ControllerDialogInputContent(
    onCancel: () -> Unit,
    onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
    onKeyEvent: (KeyEvent) -> Boolean = { false },
    onFocusChanged: (Boolean) -> Unit = {},
) {
    val requester = remember { FocusRequester() }
    Box(
        Modifier.size(1.dp)
            .focusRequester(requester)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .onPreviewKeyEvent { onPreviewKeyEvent(it.nativeKeyEvent) }
            .onKeyEvent { event ->
                if (onKeyEvent(event.nativeKeyEvent)) return@onKeyEvent true
                // Cancel keys are consumed on both press and release, but onCancel runs only on
                // release, so the press never reaches other handlers and the dialog closes once
                // per tap.
                val cancels = event.nativeKeyEvent.keyCode in
                    setOf(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE)
                if (cancels && event.type == KeyEventType.KeyUp) onCancel()
                cancels
            }
            .focusable()
    )
    LaunchedEffect(requester) { runCatching { requester.requestFocus() } }
}
