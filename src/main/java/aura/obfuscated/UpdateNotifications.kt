/*
 * Shows update notices one at a time as a short-lived toast in the top-end corner, and asks the
 * user to confirm a game update in a dialog. UpdateNoticeHost picks the first notice whose id it
 * has not shown yet. It shows that notice for displayDurationMs, hides it, and waits out the exit
 * animation. Only then does it record the id and report it through onNoticeSelected, which makes
 * the next unshown notice pending. GameUpdateConfirmation builds an AlertDialog whose two buttons
 * share focus tracking, with index 0 for the later button and index 1 for the update button.
 */
package aura.obfuscated

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdateAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import dev.aura.console.R
import kotlinx.coroutines.delay

@Composable
internal fun UpdateNoticeHost(
    notices: List<UpdateNotice>,
    visible: Boolean,
    onNoticeSelected: (String) -> Unit,
    onNoticeClick: () -> Unit
) {
    // Ids already toasted, held only in this composition, so the set starts empty again if the
    // host leaves and re-enters composition. Notices that share an id count as one.
    val shownIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // For example, with notices [a, b] and shownIds {a}, b is pending. Once every id is in the set
    // this is null and nothing renders.
    val pendingNotice = notices.firstOrNull { it.id !in shownIds.value }
    var toastVisible by remember { mutableStateOf(false) }
    // Lets the running effect call the newest callback without restarting the timer when the
    // caller passes a new lambda.
    val currentOnNoticeSelected by rememberUpdatedState(onNoticeSelected)
    // Show the toast for a while, then hide it and mark the notice as shown.
    LaunchedEffect(visible, pendingNotice?.id) {
        // If visible turns false partway through, the effect restarts and hides the toast without
        // marking the notice shown. That notice then shows again later for the full duration.
        toastVisible = visible && pendingNotice != null
        if (!toastVisible) {
            return@LaunchedEffect
        }
        delay(displayDurationMs)
        toastVisible = false
        // Matches the 180 ms exit tween. If shownIds changed earlier, pendingNotice would switch
        // and the next notice's content would swap in while the toast was still sliding out.
        delay(180)
        // Adding the id changes pendingNotice's id, which restarts this effect for the next
        // notice.
        pendingNotice?.let { notice ->
            shownIds.value = shownIds.value + notice.id
            currentOnNoticeSelected(notice.id)
        }
    }
    if (visible && pendingNotice != null) {
        // Not focusable and not dismissible, so the toast neither takes focus nor consumes back
        // presses or outside taps meant for the screen beneath.
        Popup(
            alignment = Alignment.TopEnd,
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            // The Popup stays composed while a notice is pending, and only this visibility
            // animates. The slide offset of fullWidth starts and ends the toast one full width
            // along positive x.
            AnimatedVisibility(
                visible = toastVisible,
                enter = slideInHorizontally(animationSpec = tween(durationMillis = 180)) { fullWidth ->
                    fullWidth
                } + fadeIn(animationSpec = tween(durationMillis = 180)),
                exit = slideOutHorizontally(animationSpec = tween(durationMillis = 180)) { fullWidth ->
                    fullWidth
                } + fadeOut(animationSpec = tween(durationMillis = 180))
            ) {
                // A tap calls onNoticeClick without the notice id and does not mark the notice
                // shown.
                NoticeItem(onClick = onNoticeClick, notice = pendingNotice)
            }
        }
    }
}

@Composable
internal fun GameUpdateConfirmation(
    offer: GameUpdateOffer,
    enabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val strings = rememberAppStrings()
    // Keyed by the offer's cache key. The action order matches the requester indices, 0 for
    // dismiss and 1 for confirm, and confirm is guarded by enabled here just as the button is.
    val focusHolder = rememberDialogActionFocus(
        offer.cacheKey(),
        listOf(
            onDismiss,
            {
                if (enabled) onConfirm()
            }
        ),
        onDismiss
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GameDialogActionButton(
                text = strings[R.string.aura_update_2],
                modifier = Modifier.focusRequester(focusHolder.requesters[1]),
                onFocused = { focusHolder.onIndexSelected(1) },
                enabled = enabled,
                onClick = onConfirm
            )
        },
        dismissButton = {
            GameDialogActionButton(
                text = strings[R.string.aura_later],
                modifier = Modifier.focusRequester(focusHolder.requesters[0]),
                onFocused = { focusHolder.onIndexSelected(0) },
                onClick = onDismiss
            )
        },
        title = { Text(text = strings[R.string.aura_update, offer.game.displayName()]) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An offer that needs verification shows the unknown-version message in place of
                // the normal confirmation text.
                Text(
                    text = strings[
                        if (offer.needsVerification) R.string.aura_game_version_unknown
                        else R.string.aura_game_update_confirmation
                    ]
                )
                // While disabled, this explains why the update button is inactive. The later
                // button stays usable.
                if (!enabled) {
                    Text(text = strings[R.string.aura_game_update_busy])
                }
            }
        }
    )
}

/**
 * Draws one notice card. Insets and the 20 dp padding come before the background, so they form a
 * margin outside the card, and the click area and 18 dp inner padding apply to the card only. The
 * polite live region makes accessibility services announce the notice when it appears.
 */
@Composable
private fun NoticeItem(onClick: () -> Unit, notice: UpdateNotice) {
    Row(
        modifier = Modifier
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(20.dp)
            .widthIn(max = 340.dp)
            .background(
                color = AuraColors.surfaceColor(),
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick)
            .padding(18.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Icons.Rounded.SystemUpdateAlt,
            contentDescription = null,
            tint = AuraColors.iconTint()
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = notice.title,
                style = MaterialTheme.typography.titleSmall,
                color = AuraColors.titleColor(),
                maxLines = 2
            )
            Text(
                text = notice.detail,
                style = MaterialTheme.typography.bodySmall,
                color = AuraColors.bodyColor(),
                maxLines = 2
            )
        }
    }
}

/**
 * Each notice stays visible for 3000 ms, then the toast takes 180 ms more to exit before the next
 * one is chosen.
 */
internal const val displayDurationMs = 3_000L
