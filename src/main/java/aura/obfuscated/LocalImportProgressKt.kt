/*
 * Shows the progress of a local import and, when an encrypted archive needs one, a password
 * prompt, using Jetpack Compose. LocalImportProgress collects the view model's scan state in a
 * lifecycle-aware way and turns it into one status line, an optional progress bar with byte
 * counts, and a cancel button. LocalArchivePasswordPage collects a password for one
 * ArchivePasswordRequest and passes it to onSubmit with the request id. The field is cleared and
 * the keyboard hidden only when onSubmit returns true. The password text and visibility flag are
 * remembered per request id, so each new request starts with an empty, masked field.
 */
package aura.obfuscated

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import aura.obfuscated.TransferFormat.formatSize
import dev.aura.console.R

/**
 * Status text follows a fixed priority. A pending password request beats scanning, scanning beats
 * extracting, and extracting beats a plain busy state. An error only shows when none of those
 * apply. For example, a busy, extracting state that also holds a password request shows the
 * waiting-for-password text.
 */
@Composable
fun LocalImportProgress(viewModel: GameDownloadViewModel) {
    val importState by viewModel.scanState.collectAsStateWithLifecycle()
    val strings = rememberAppStrings()
    // Nothing to show while idle and nothing has been imported yet
    if (!importState.isBusy && importState.error == null && importState.imported <= 0 && importState.skipped <= 0) {
        return
    }
    Column(
        modifier = Modifier.settingsTextInsets()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each branch of the chain below assigns status exactly once, which a val requires.
        val status: String
        if (importState.passwordRequest != null) {
            status = strings.getFormattedString(
                R.string.aura_archive_waiting_password,
                importState.name
            )
        } else if (importState.isScanning) {
            status = strings.getFormattedString(R.string.aura_local_scanning)
        } else if (importState.isExtracting) {
            status = strings.getFormattedString(
                R.string.aura_archive_extracting,
                importState.name
            )
        } else if (importState.isBusy) {
            status = strings.getFormattedString(
                R.string.aura_local_importing,
                importState.name
            )
        } else if (importState.error != null) {
            // The !! cannot fail here because this branch is reached only after the same
            // condition's null check on error.
            status = importState.error!!
        } else {
            status = strings.getFormattedString(
                R.string.aura_local_import_complete,
                importState.imported,
                importState.skipped
            )
        }
        // Only error text uses the theme's error color; every other status uses the primary text
        // color.
        Text(
            text = status,
            color = if (importState.error != null) MaterialTheme.colorScheme.error else AuraTextPrimary,
            fontSize = 13.sp
        )
        // The bar and byte counter stay hidden while scanning or while a password request is
        // pending, even though the state counts as busy then.
        if (importState.isBusy && !importState.isScanning && importState.passwordRequest == null) {
            // A positive total gives a determinate bar. A total of zero or less falls back to the
            // indeterminate bar, so progressFraction never divides by zero.
            if (importState.total > 0L) {
                LinearProgressIndicator(
                    progress = { progressFraction(importState) },
                    modifier = Modifier.fillMaxWidth(),
                    color = AuraAccent
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = AuraAccent
                )
            }
            // The copied/total counter appears under both bar variants, including when total is
            // not positive.
            Text(
                text = formatSize(importState.copied) + " / " + formatSize(importState.total),
                color = AuraTextSecondary,
                fontSize = 11.sp
            )
        }
        // Cancel stays available in every busy phase, including scanning and the password wait.
        if (importState.isBusy) {
            FeedbackTextButton(
                onClick = viewModel::cancelImport,
                content = { CancelButtonLabel(strings) })
        }
    }
}

/**
 * Back presses and the on-screen cancel button run the same cancel lambda. BackHandler, auto-focus
 * and submit only act while LocalPageActive is true.
 */
@Composable
fun LocalArchivePasswordPage(
    request: ArchivePasswordRequest,
    onSubmit: (Long, String) -> Boolean,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    val strings = rememberAppStrings()
    val active = LocalPageActive.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val password = remember(request.id) { mutableStateOf("") }
    val passwordVisible = remember(request.id) { mutableStateOf(false) }
    // Submit does nothing while the page is inactive or the field is empty. If onSubmit returns
    // false, the typed password is kept so the user can edit it.
    val submit = {
        if (active && password.value.length > 0 && onSubmit(request.id, password.value)) {
            password.value = ""
            keyboardController?.hide()
        }
    }
    val cancel = {
        password.value = ""
        keyboardController?.hide()
        onCancel()
    }
    BackHandler(
        enabled = active,
        onBack = feedbackAction(cancel)
    )
    // Keying on both request id and active requests focus again when a new request arrives or when
    // the page becomes active.
    LaunchedEffect(request.id, active) {
        if (active) {
            // Wait one frame so the field is attached before requesting focus
            withFrameNanos { }
            focusRequester.requestFocus()
        }
    }
    // imePadding sits before verticalScroll, so the column stays above the soft keyboard and
    // scrolls when its content does not fit.
    val systemBarsPadding =
        modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
    Column(
        modifier = systemBarsPadding.padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = strings.getFormattedString(
                R.string.aura_archive_password_title,
                request.name
            ),
            color = AuraTextPrimary,
            fontSize = 18.sp,
            modifier = Modifier.settingsTextInsets()
                .padding(bottom = 8.dp)
        )
        // When request.retry is set, the note switches to the retry text and is drawn with error
        // styling.
        LoginNote(
            text = strings.getFormattedString(
                if (request.retry) R.string.aura_archive_password_retry else R.string.aura_archive_password_hint
            ),
            error = request.retry
        )
        LoginInput(
            value = password.value,
            onValueChange = {
                // Ignore input longer than 1024 characters
                if (it.length <= 1024) {
                    password.value = it
                }
            },
            label = strings.getFormattedString(R.string.aura_archive_password),
            modifier = Modifier.focusRequester(focusRequester),
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { submit() }
            ),
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { PasswordVisibilityToggle(strings, passwordVisible) }
        )
        Spacer(
            modifier = Modifier.height(12.dp)
        )
        // Both buttons reuse the submit and cancel lambdas, so they behave exactly like the
        // keyboard Done action and the back handler.
        LoginButton(
            text = strings.getFormattedString(R.string.aura_archive_extract),
            onClick = submit,
            icon = Icons.Rounded.FolderOpen
        )
        LoginButton(
            text = strings.getFormattedString(R.string.aura_cancel),
            onClick = cancel,
            icon = Icons.Rounded.Close
        )
    }
}

/**
 * Divides copied by total and clamps the result into 0..1. For example, 512 of 2048 gives 0.25,
 * and 3000 of 2048 clamps to 1.0. It is called only when total is positive.
 */
private fun progressFraction(state: LocalImportState): Float {
    return (state.copied.toFloat() / state.total)
        .coerceIn(0.0f, 1.0f)
}

@Composable
private fun RowScope.CancelButtonLabel(strings: StringResolver) {
    Text(text = strings.getFormattedString(R.string.aura_cancel))
}

@Composable
private fun PasswordVisibilityToggle(
    strings: StringResolver,
    visible: MutableState<Boolean>
) {
    // The icon and its content description both flip with the shared visible state, which starts
    // hidden for each request id because the page remembers it under that key.
    SettingsIconButton(
        icon = if (visible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = strings.getFormattedString(
            if (visible.value) R.string.aura_hide_password else R.string.aura_show_password
        ),
        onClick = { visible.value = !visible.value }
    )
}
