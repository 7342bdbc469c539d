package aura.obfuscated

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView

// Material 3 controls wrapped so every click goes through feedbackAction and every control gets
// controllerTopEdgeBounce and feedback interactions.

/** Filled button. */
@Composable
fun FeedbackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = feedbackAction(onClick),
        modifier = modifier.controllerTopEdgeBounce(),
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,
        interactionSource = rememberFeedbackInteractions(enabled),
        content = content,
    )
}

/** Text-style button; the shape is left to TextButton. */
@Composable
fun FeedbackTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = feedbackAction(onClick),
        modifier = modifier.controllerTopEdgeBounce(),
        enabled = enabled,
        colors = colors,
        border = border,
        contentPadding = contentPadding,
        interactionSource = rememberFeedbackInteractions(enabled),
        content = content,
    )
}

/** Outlined button. Here the border comes before the colors, unlike FeedbackTextButton. */
@Composable
fun FeedbackOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    border: BorderStroke? = ButtonDefaults.outlinedButtonBorder(enabled),
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = feedbackAction(onClick),
        modifier = modifier.controllerTopEdgeBounce(),
        enabled = enabled,
        shape = shape,
        colors = colors,
        border = border,
        contentPadding = contentPadding,
        interactionSource = rememberFeedbackInteractions(enabled),
        content = content,
    )
}

@Composable
fun FeedbackIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = feedbackAction(onClick),
        modifier = modifier.controllerTopEdgeBounce(),
        enabled = enabled,
        interactionSource = rememberFeedbackInteractions(enabled),
        content = content,
    )
}

@Composable
fun FeedbackSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val feedback = LocalFeedbackController.current
    val view = LocalView.current
    val active = LocalActive.current
    val onChange = remember(active, feedback, view, onCheckedChange) {
        { value: Boolean ->
            // While inactive nothing reaches the caller, so checked stays unchanged. A missing
            // controller skips only the feedback.
            if (active) {
                feedback?.onMoveForward(view)
                onCheckedChange(value)
            }
        }
    }
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        modifier = modifier.controllerTopEdgeBounce(),
        interactionSource = rememberFeedbackInteractions(),
    )
}

@Composable
fun FeedbackOutlinedCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    OutlinedCard(
        onClick = feedbackAction(onClick),
        modifier = modifier.controllerTopEdgeBounce(),
        enabled = enabled,
        interactionSource = rememberFeedbackInteractions(enabled),
        content = content,
    )
}
