/*
 * Shows a confirmation dialog for installing a component update offer, plus a status block for a
 * running install. componentUpgradeConfirmation works out whether updating is allowed, builds a
 * focus holder whose action list lines up by index with the two buttons, and passes everything
 * down through the surface to the content. componentUpdateStatus reads the same
 * ComponentUpdateState on its own, showing progress, error and result.
 */
package aura.obfuscated

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import dev.aura.console.R

/**
 * Caps the card at 560dp wide and at the height BoxWithConstraints measured inside the inset
 * padding, so tall content has to scroll rather than overflow the window.
 */
@Composable
private fun upgradeConfirmationSurface(strings: LocalizedStrings, offer: ComponentOffer, state: ComponentUpdateState, holder: FocusRequesterHolder, onLater: () -> Unit, onUpdate: () -> Unit, isMatching: Boolean, scope: BoxWithConstraintsScope) {
    Surface(modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().heightIn(max = scope.maxHeight), shape = RoundedCornerShape(24.dp)) { upgradeConfirmationContent(strings, offer, state, holder, onLater, onUpdate, isMatching) }
}

@Composable
private fun upgradeConfirmationContent(strings: LocalizedStrings, offer: ComponentOffer, state: ComponentUpdateState, holder: FocusRequesterHolder, onLater: () -> Unit, onUpdate: () -> Unit, isMatching: Boolean) {
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text(strings.getFormattedString(R.string.aura_update, strings.localize(offer.kind.displayName)), style = MaterialTheme.typography.titleLarge)
        // weight with fill = false lets this middle block shrink, leaving room for the title and
        // buttons when height is capped, without stretching it when the text is short;
        // verticalScroll keeps any cut-off text reachable.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // If snapshot.installed has no entry for this kind, the kind's defaultVersion is shown
            // as the current version.
            Text(text = "${state.snapshot.installed[offer.kind]?.offer?.version ?: offer.kind.defaultVersion} → ${offer.version}")
            Text(text = strings.getFormattedString(R.string.aura_source, strings.localize(offer.source)))
            Text(text = strings.getFormattedString(R.string.aura_download_and_install_after_confirmation_the_update))
            Text(text = strings.getFormattedString(R.string.aura_you_can_find_this_reminder_in_messages), style = MaterialTheme.typography.bodySmall)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Indices 0 and 1 must match the order of the action list given to
            // rememberDialogActionFocus, where 0 is later and 1 is update.
            GameDialogActionButton(strings.getFormattedString(R.string.aura_later), Modifier.focusRequester(holder.requesters[0]), { holder.onIndexSelected(0) }, onLater)
            // Only the update button is given isMatching.
            GameDialogActionButton(strings.getFormattedString(R.string.aura_update_2), Modifier.focusRequester(holder.requesters[1]), { holder.onIndexSelected(1) }, onUpdate, isMatching)
        }
    }
}

@Composable
fun componentUpdateStatus(state: ComponentUpdateState) {
    val strings = rememberAppStrings()
    state.installing?.let { offer ->
        Text(strings.getFormattedString(R.string.aura_updating, strings.localize(offer.kind.displayName), offer.version), color = contentColor())
        // A progress above 0f draws a determinate bar; 0f or less draws an indeterminate one.
        if (state.progress > 0f) LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth()) else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // Error and result are checked separately, so either can show alongside the progress block.
    state.error?.let { Text(strings.localize(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    state.result?.let { Text(strings.localize(it), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
}

@Composable
fun componentUpgradeConfirmation(offer: ComponentOffer, state: ComponentUpdateState, onUpdate: () -> Unit, onLater: () -> Unit) {
    val strings = rememberAppStrings()
    // True only when nothing is installing and the offer's key is among matchingComponents; while
    // any offer installs, it is false.
    val isMatching = state.installing == null && state.matchingComponents.any { it.key == offer.key }
    // Dismissing counts as later; turning off the platform default width leaves the width to the
    // surface's own 560dp cap.
    Dialog(onDismissRequest = onLater, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The index-1 action calls onUpdate only when isMatching, matching the gate on the button
        // itself.
        val holder = rememberDialogActionFocus(offer.key, listOf(onLater, { if (isMatching) onUpdate() }), onLater)
        BoxWithConstraints(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(20.dp),
        ) { upgradeConfirmationSurface(strings, offer, state, holder, onLater, onUpdate, isMatching, this) }
    }
}
