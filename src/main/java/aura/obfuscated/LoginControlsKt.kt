/*
 * Builds the login form's controls: a single-line outlined text field, a button handed to
 * SettingsOption, and a note that renders only for non-blank text. Each of the field and its
 * modifier reads LocalActive, and the field passes its interaction source to loginInputVisibility,
 * which tracks focus, the keyboard inset and the field's measured size to scroll the field into
 * view. While inactive or disabled, the field is read-only, drops edits and cannot take focus.
 */
package aura.obfuscated

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Returns the caller's modifier with a bring-into-view requester, size tracking and a focus
 * restriction added, and launches an effect that scrolls the focused field into view.
 */
@Composable
fun loginInputVisibility(
    modifier: Modifier,
    source: InteractionSource,
    enabled: Boolean,
): Modifier {
    val isFocusedState = source.collectIsFocusedAsState()
    val active = LocalActive.current
    val requester = remember { BringIntoViewRequester() }
    val density = LocalDensity.current
    // Reading the keyboard's bottom inset during composition makes it an effect key, so the field
    // is framed again whenever the keyboard opens or changes height.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val fieldSize = remember { mutableStateOf(IntSize.Zero) }
    // Reading focus here, in composition, subscribes this function to focus changes so the value
    // can serve as an effect key.
    val isFocused = readFocused(isFocusedState)

    // Any key change cancels the running effect and starts a new one, so a pending bringIntoView
    // from an older state is dropped.
    LaunchedEffect(isFocused, enabled, active, imeBottom, fieldSize.value) {
        // A zero size means the field has not been measured yet, so there is no rectangle to
        // frame.
        if (!isFocusedNow(isFocusedState) || !enabled || !active || readSizeNow(fieldSize) == IntSize.Zero) {
            return@LaunchedEffect
        }

        // Wait one frame before bringing the field into view.
        withFrameNanos { _ -> }

        // The rectangle is in the field's own coordinates and is widened by 10dp on every side to
        // leave a margin. For example, at density 2 a 300x120 px field requests (-20,-20) to
        // (320,140).
        val padPx = with(density) { 10.dp.toPx() }
        val size = readSizeNow(fieldSize)
        requester.bringIntoView(
            Rect(
                left = -padPx,
                top = -padPx,
                right = size.width + padPx,
                bottom = size.height + padPx,
            ),
        )
    }

    return modifier
        .bringIntoViewRequester(requester)
        .onSizeChanged { updateSizeState(fieldSize, it) }
        .controllerTopEdge {}
        .focusProperties {
            // Focus is blocked while the field is inactive or disabled, so it drops out of
            // keyboard and directional focus movement.
            restrictFocus(active, enabled, this)
        }
}

@Composable
fun LoginInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    val active = LocalActive.current
    // The same source drives the field and loginInputVisibility, so the focus the field reports is
    // the focus the scroll effect reacts to.
    val source = rememberFeedbackInteractions(active && enabled, true)
    val shape = RoundedCornerShape(12.dp)
    OutlinedTextField(
        value = value,
        onValueChange = { next -> submitIfEnabled(active, enabled, onValueChange, next) },
        label = { labelText(label) },
        enabled = enabled,
        readOnly = !active,
        singleLine = true,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = shape,
        interactionSource = source,
        modifier = loginInputVisibility(
            modifier = modifier.settingsTextInsets(),
            source = source,
            enabled = enabled,
        ),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor(),
            unfocusedTextColor = textColor(),
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
        ),
    )
}

@Composable
fun LoginButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.AutoMirrored.Rounded.ArrowForward,
    enabled: Boolean = true,
    contentDescription: String = "",
) {
    // The text serves as both title and description, and contentDescription becomes the click
    // label, which is empty by default.
    SettingsOption(
        title = text,
        description = text,
        clickLabel = contentDescription,
        icon = icon,
        enabled = enabled,
        onClick = onClick,
        modifier = modifier,
    )
}

@Composable
fun LoginNote(
    text: String,
    modifier: Modifier = Modifier,
    error: Boolean = false,
) {
    // Text that is empty or only whitespace renders nothing, so no padding is taken up.
    if (text.isBlank()) return

    Box(
        modifier = modifier.settingsTextInsets()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        SettingsNote(text = text, error = error)
    }
}

@Composable
private fun labelText(text: String) = Text(text)

/**
 * Only ever clears canFocus; when the field is active and enabled, the property is left unchanged.
 */
private fun restrictFocus(active: Boolean, enabled: Boolean, properties: FocusProperties) {
    if (!active || !enabled) properties.canFocus = false
}

private fun readFocused(state: State<Boolean>): Boolean = state.value

private fun isFocusedNow(state: State<Boolean>): Boolean = readFocused(state)

private fun readSize(state: MutableState<IntSize>): IntSize = state.value

private fun readSizeNow(state: MutableState<IntSize>): IntSize = readSize(state)

private fun writeSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

/**
 * Runs from onSizeChanged, and each new size changes an effect key, which relaunches the scroll
 * effect.
 */
private fun updateSizeState(state: MutableState<IntSize>, value: IntSize) {
    writeSize(state, value)
}

/**
 * Uses the same active-and-enabled gate as restrictFocus, so input and focus are blocked under the
 * same conditions.
 */
private fun submitIfEnabled(active: Boolean, enabled: Boolean, onValueChange: (String) -> Unit, next: String) {
    if (active && enabled) onValueChange(next)
}
