/*
 * Renders the Steam account avatar used as a navigation tab, and the account screen that switches
 * between account details and a sign-out page. SteamAvatar lays the loaded profile image over a
 * tinted circle that shows the name's first letter. AccountNavigationAvatar wraps it in a
 * clickable tab that grows and bobs when selected. SteamAccountScreen keeps one saved flag that
 * picks the page SettingsTransition shows, and the back button clears that flag.
 */
package aura.obfuscated

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import dev.aura.console.R
import kotlin.math.sin

@Composable
fun SteamAvatar(profile: SteamProfile?, name: String, size: Dp) {
    // Clearing semantics hides the letter and image from accessibility, because the surrounding
    // tab supplies its own description.
    Box(
        modifier =
            Modifier.size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        // The initial is drawn under the image, so it stays visible while loading or when
        // avatarUrl is null. The font scales with size: 32dp gives 12.16sp.
        Text(
            text = name.take(1).uppercase(),
            color = MaterialTheme.colorScheme.primary,
            fontSize = (size.value * 0.38f).sp,
        )
        AsyncImage(
            model = profile?.avatarUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    }
}

@Composable
fun AccountNavigationAvatar(
    profile: SteamProfile?,
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val strings = rememberAppStrings()
    val active = LocalActive.current
    // Lift springs between 0 and 1, and every selection effect below is multiplied by it, so an
    // unselected avatar sits flat and unscaled.
    val lift by
        animateFloatAsState(
            targetValue = if (selected) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.7f, stiffness = 230f),
            label = "avatar-selection",
        )
    // The bobbing phase is requested only while the screen is active and this tab is selected.
    val phase by rememberLauncherFloatPhase(active && selected)
    val interactions = rememberFeedbackInteractions()
    // The tab cannot take focus, shows no ripple, and accepts clicks only while active;
    // feedbackAction wraps the callback.
    Box(
        modifier =
            Modifier.padding(start = 6.dp)
                .size(48.dp)
                .focusProperties { canFocus = false }
                .semantics(mergeDescendants = false) {
                    this.selected = selected
                    contentDescription =
                        strings.getFormattedString(R.string.aura_steam_account_settings)
                }
                .clickable(
                    interactionSource = interactions,
                    indication = null,
                    enabled = active,
                    role = Role.Tab,
                    onClick = feedbackAction(onClick),
                ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier.size(32.dp).graphicsLayer {
                    // Selected avatar grows, lifts and bobs with the launcher phase
                    val pulse = (sin(phase * 6.2831855f) * 1.6f - 2f) * lift
                    scaleX = 1f + lift * 0.12f
                    // Both axes use the same factor, up to 1.12 when fully selected.
                    scaleY = scaleX
                    translationY = pulse * density
                    shadowElevation = 9.dp.toPx() * lift
                    shape = CircleShape
                },
            contentAlignment = Alignment.TopStart,
        ) {
            SteamAvatar(profile, name, 32.dp)
        }
    }
}

@Composable
fun SteamAccountScreen(
    steam: PairingState.SignedIn,
    viewModel: AppViewModel,
    modifier: Modifier,
    onLogout: () -> Unit,
) {
    // Keying on steam.id resets to the account page when a different account signs in, and
    // rememberSaveable keeps the flag across recreation.
    val menuOpen = rememberSaveable(steam.id) { mutableStateOf(false) }
    val active = LocalActive.current
    // Back is intercepted only while the sign-out page is open, and it returns to the account
    // page.
    BackHandler(enabled = active && menuOpen.value, onBack = feedbackAction { menuOpen.value = false })
    val section = if (menuOpen.value) SettingsSection.SIGN_OUT else SettingsSection.ACCOUNT
    // The section is wrapped in SettingsPage so the transition can animate between the two pages.
    SettingsTransition(target = SettingsPage(section), modifier = modifier) { page ->
        if (page.page == SettingsSection.SIGN_OUT) {
            SettingsSignOutPage(viewModel) { menuOpen.value = false }
        } else {
            SettingsAccountPage(steam, viewModel, onLogout) { menuOpen.value = true }
        }
    }
}
