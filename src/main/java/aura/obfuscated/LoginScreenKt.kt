/*
 * Renders the Steam sign-in page as a small state machine driven by a PairingState value.
 * LoginScreen collects the reconnecting flag from the view model and passes its actions to
 * SteamLoginPage as callbacks. SteamLoginPage combines the incoming state with a locally saved
 * credentials-mode flag to choose one LoginStep. It shows that step's content inside an
 * AnimatedContent keyed by the step, so updates within a step happen in place and only step
 * changes animate. The page owns the typed values (account name, password, guard code) and a
 * submitting flag, and the step bodies share them through closures such as cancel and
 * submitCredentials. Only the incoming step content receives focus, keys, pointer input, semantics
 * and the back registry; the outgoing copy stays inert while it animates away.
 */
package aura.obfuscated

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.aura.console.R

/**
 * Duration in milliseconds for the enter fade, the enter slide and the size change. The exit uses
 * shorter fixed tweens (180 ms fade, 240 ms slide), so the old step clears before the new one
 * settles.
 */
const val ANIMATION_DURATION_MS = 360

@Composable
fun LoginScreen(state: PairingState, viewModel: AppViewModel) {
    // The flow is collected with lifecycle awareness, so the page recomposes whenever reconnecting
    // changes. The flag only swaps the status text of a step; it never changes which step is
    // shown.
    val reconnecting by viewModel.steamReconnecting.collectAsStateWithLifecycle()

    // The view model's actions are bound as method references. onCopyDiagnostics must return the
    // report text, which the page then places on the clipboard itself.
    SteamLoginPage(
        state = state,
        reconnecting = reconnecting,
        onSubmitPassword = viewModel::saveCredentials,
        onStartQr = viewModel::startQrLogin,
        onGuardSubmit = viewModel::guard,
        onCancel = viewModel::cancelLogin,
        onCopyDiagnostics = viewModel::loginDiagnostic,
    )
}

/**
 * The page changes the sign-in flow only through these callbacks. It then waits for a new state to
 * be passed back in; for example, submitting credentials shows nothing new until a Connecting or
 * Error state arrives.
 */
@Composable
fun SteamLoginPage(
    state: PairingState,
    reconnecting: Boolean,
    onSubmitPassword: (String, String) -> Unit,
    onStartQr: () -> Unit,
    onGuardSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    onCopyDiagnostics: () -> String,
) {
    val strings = rememberAppStrings()
    // When this value is non-null, it replaces the default status line in the GUARD, APPROVAL, QR,
    // CONNECTING and CREDENTIALS steps. When it is null, each step falls back to its own text.
    val bootstrapping = if (reconnecting) {
        strings.localize(R.string.aura_reconnecting_to_steam_your_sign_in_will)
    } else {
        null
    }
    val context = LocalContext.current
    val activity = LocalActivity.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Let the window resize for the IME while this page is shown.
    DisposableEffect(activity) {
        val window = activity?.window
        val previous = window?.attributes?.softInputMode
        // Only the adjust bits of the current mode are cleared and replaced with ADJUST_RESIZE;
        // the state bits are kept. For example, STATE_HIDDEN combined with ADJUST_PAN becomes
        // STATE_HIDDEN combined with ADJUST_RESIZE. With no window, the safe call skips the update
        // entirely.
        val next = ((previous ?: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED) and
            WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

        window?.setSoftInputMode(next)

        // The saved mode is restored only when both the window and its old mode were known. With
        // no window, nothing was changed, so nothing needs to be undone.
        onDispose {
            if (window != null && previous != null) {
                window.setSoftInputMode(previous)
            }
        }
    }

    // credentialsMode and accountName survive configuration changes and recreation through
    // rememberSaveable. The password, its visibility, submitting and the guard code use plain
    // remember, so they reset on recreation and the password is never written to saved state.
    var credentialsMode by rememberSaveable { mutableStateOf(false) }
    var accountName by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var guardCode by remember { mutableStateOf("") }
    val passwordFocusRequester = remember { FocusRequester() }
    // These are the states in which a sign-in is running on the other side. For any of them, the
    // bottom of each step shows the cancel and copy-report buttons instead of the mode switch.
    val pending = state is PairingState.Connecting ||
        state is PairingState.Qr ||
        state is PairingState.Guard ||
        state is PairingState.Waiting
    // submitting is set locally the moment the user taps, before any new state arrives. busy ORs
    // it with pending so that repeated taps in that gap are ignored.
    val busy = submitting || pending

    // Runs again for each new state. Only these end states clear submitting. A Connecting state
    // leaves it set, which keeps the form disabled until the attempt finishes.
    LaunchedEffect(state) {
        if (state is PairingState.SignedOut || state is PairingState.Error || state is PairingState.QrExpired) {
            submitting = false
        }
    }

    // A Connecting state keeps the credentials form on screen, disabled through busy, when the
    // form started it; otherwise Connecting shows a spinner. Every unlisted state, such as
    // SignedOut or Error, shows either the form or the welcome button, depending on
    // credentialsMode.
    val step = when (state) {
        is PairingState.Qr -> LoginStep.QR
        is PairingState.QrExpired -> LoginStep.EXPIRED_QR
        is PairingState.Guard -> LoginStep.GUARD
        is PairingState.Waiting -> LoginStep.APPROVAL
        is PairingState.Connecting -> if (credentialsMode) LoginStep.CREDENTIALS else LoginStep.CONNECTING
        else -> if (credentialsMode) LoginStep.CREDENTIALS else LoginStep.WELCOME
    }

    // Puts plain text on the system clipboard under a localized label. It serves both the
    // diagnostic carried by a state and the full report returned by onCopyDiagnostics.
    val copyText: (String) -> Unit = { text ->
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(strings.localize(R.string.aura_aura_steam_sign_in_diagnostics), text))
    }

    // Besides closing the keyboard and clearing focus, this also hides the password again, so a
    // submit or cancel never leaves it shown in clear text.
    val dismissKeyboard = {
        keyboardController?.hide()
        focusManager.clearFocus()
        passwordVisible = false
    }

    // Resets local progress before handing off to onCancel. It leaves credentialsMode and the
    // password untouched, so callers that leave the form must reset those themselves.
    val cancel = {
        dismissKeyboard()
        submitting = false
        guardCode = ""
        onCancel()
    }

    // Applies the same rule as the Sign in button: the account name needs a non-whitespace
    // character, the password only needs to be non-empty, and nothing may be in flight. The
    // password is kept after a submit, so a failed attempt can be retried without retyping it.
    val submitCredentials = {
        if (accountName.isNotBlank() && password.isNotEmpty() && !busy) {
            submitting = true
            dismissKeyboard()
            onSubmitPassword(accountName, password)
        }
    }

    // The code is accepted only while the live state is Guard. It is cleared right after being
    // handed over, so a second press sends nothing.
    val submitGuard = {
        if (guardCode.isNotBlank() && state is PairingState.Guard) {
            dismissKeyboard()
            onGuardSubmit(guardCode)
            guardCode = ""
        }
    }

    // Back is intercepted on every step except WELCOME. It cancels any running flow and leaves the
    // credentials form. On WELCOME, back is not handled here.
    BackHandler(
        step != LoginStep.WELCOME,
        rememberBackAction {
            cancel()
            credentialsMode = false
            password = ""
        },
    )

    // Both values are read outside AnimatedContent. Each step copy can then combine them with its
    // own active flag, so parent inactivity also silences the current step.
    val parentActive = LocalContentActive.current
    val backRegistry = LocalBackRegistry.current

    // Only the vertical system-bar and cutout insets are applied here. Horizontal spacing comes
    // from settingsTextInsets on the inner blocks.
    val screenInsets = WindowInsets.systemBarsIgnoringVisibility
        .union(WindowInsets.displayCutout)
        .only(WindowInsetsSides.Vertical)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(screenInsets),
    ) {
        // Below 380 dp of available height, for example a phone in landscape, the QR image shrinks
        // from 172 dp to 132 dp.
        val maxHeightSmall = maxHeight < 380.dp
        val scrollState = rememberScrollState()

        // Every step change scrolls back to the top, so the new step starts at the heading rather
        // than at the old scroll offset.
        LaunchedEffect(step) {
            scrollState.scrollTo(0)
        }

        // imePadding sits before verticalScroll. The scrollable area therefore shrinks by the
        // keyboard height, and fields below it can be scrolled into view instead of being covered.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(scrollState)
                .padding(vertical = 12.dp),
        ) {
            Column(
                modifier = Modifier
                    .settingsTextInsets()
                    .padding(top = 8.dp, bottom = 16.dp),
            ) {
                AuraLoadingTitle()
                Row(
                    modifier = Modifier.padding(top = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_steam),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = primaryTextColor(),
                    )
                    Text(
                        text = strings.localize(R.string.aura_connect_to_steam),
                        color = primaryTextColor(),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // targetState carries the state and busy, but contentKey uses only the step. A new
            // state within the same step, such as a countdown tick, updates the content without a
            // transition, while the outgoing copy keeps the snapshot it last had. For 480 px of
            // content, the new step slides in from 20 px lower and the old one drifts 12 px up.
            // Setting clip to false keeps the content from being cut off while the height
            // animates.
            AnimatedContent(
                targetState = LoginSnapshot(step, state, busy),
                transitionSpec = {
                    (
                        fadeIn(tween(ANIMATION_DURATION_MS, easing = FastOutSlowInEasing)) +
                            slideInVertically(tween(ANIMATION_DURATION_MS, easing = FastOutSlowInEasing)) { size -> size / 24 }
                        ).togetherWith(
                        fadeOut(tween(180)) +
                            slideOutVertically(tween(240)) { size -> -size / 40 },
                    ).using(
                        SizeTransform(clip = false) { _, _ ->
                            tween(ANIMATION_DURATION_MS, easing = FastOutSlowInEasing)
                        },
                    )
                },
                label = "login-step",
                contentKey = { it.step },
            ) { snapshot ->
                val active = parentActive && snapshot.step == step
                // This is computed from the snapshot, not the live state. A copy that is animating
                // out therefore keeps the buttons it had when it started leaving.
                val snapshotPending = snapshot.state is PairingState.Connecting ||
                    snapshot.state is PairingState.Qr ||
                    snapshot.state is PairingState.Guard ||
                    snapshot.state is PairingState.Waiting
                // Each step copy gets its own requester, attached to the control that should
                // receive focus first. Some steps or conditions attach it to nothing.
                val stepFocusRequester = remember { FocusRequester() }

                // Runs again when the content becomes active, when the step changes and when busy
                // changes. For example, once busy clears in CREDENTIALS, the account field holds
                // the requester again and takes focus. While busy in that step before any state
                // change, no control holds the requester, and the failed request is swallowed.
                LaunchedEffect(active, snapshot.step, snapshot.busy) {
                    if (active) {
                        // The requester is not attached in every step.
                        runCatching { stepFocusRequester.requestFocus() }
                    }
                }

                // Outgoing content takes no focus, keys, pointer input or semantics.
                val stepModifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        // Outgoing content cannot take or keep focus, so keyboard navigation skips
                        // the copy that is fading away.
                        if (!active) {
                            canFocus = false
                        }
                    }
                    .onPreviewKeyEvent { !active }
                    .pointerInput(active) {
                        // For an inactive copy, every pointer change is consumed in the Initial
                        // pass, before the children see it, so taps on the fading content do
                        // nothing. The block restarts when active changes; for active content it
                        // returns at once and installs no handler.
                        if (!active) {
                            awaitPointerEventScope {
                                while (true) {
                                    awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                                }
                            }
                        }
                    }
                    .then(if (active) Modifier else Modifier.clearAndSetSemantics { })

                // Nested content reads these values to gate itself. Outgoing content receives a
                // null back registry, so only the active step can take part in back handling
                // through it.
                CompositionLocalProvider(
                    LocalContentActive provides active,
                    LocalBackRegistry provides (if (active) backRegistry else null),
                ) {
                    Column(modifier = stepModifier) {
                        when (snapshot.step) {
                            LoginStep.EXPIRED_QR -> {
                                LoginNote(strings.localize(R.string.aura_qr_code_expired))
                                // Refreshing reuses onStartQr, the same action that starts the
                                // first QR sign-in.
                                LoginButton(
                                    text = strings.localize(R.string.aura_refresh_qr_code),
                                    onClick = onStartQr,
                                    modifier = Modifier.focusRequester(stepFocusRequester),
                                    icon = Icons.Rounded.Refresh,
                                )
                                // EXPIRED_QR is chosen only for a QrExpired state, so this cast
                                // always matches the snapshot.
                                val diagnostic = (snapshot.state as PairingState.QrExpired).diagnostic
                                // The copy button appears only when the expired state carries a
                                // diagnostic string.
                                if (diagnostic != null) {
                                    LoginButton(
                                        text = strings.localize(R.string.aura_copy_diagnostics),
                                        onClick = { copyText(diagnostic) },
                                        icon = Icons.Rounded.ContentCopy,
                                    )
                                }
                            }

                            LoginStep.GUARD -> {
                                // GUARD is chosen only for a Guard state, and the state's hint is
                                // localized here.
                                val guard = snapshot.state as PairingState.Guard
                                LoginNote(strings.localize(guard.hint))
                                // Character capitalization with autocorrect off suits a typed
                                // code. The Done key submits only while this copy is active.
                                LoginInput(
                                    value = guardCode,
                                    onValueChange = { guardCode = it },
                                    label = strings.localize(R.string.aura_verification_code),
                                    modifier = Modifier.focusRequester(stepFocusRequester),
                                    keyboardOptions = KeyboardOptions(
                                        capitalization = KeyboardCapitalization.Characters,
                                        autoCorrectEnabled = false,
                                        imeAction = ImeAction.Done,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onDone = {
                                            if (active) {
                                                submitGuard()
                                            }
                                        },
                                    ),
                                )
                                // The button is enabled for any non-blank code. submitGuard
                                // additionally rechecks that the live state is still Guard.
                                LoginButton(
                                    text = strings.localize(R.string.aura_submit_code),
                                    onClick = submitGuard,
                                    modifier = Modifier.padding(top = 12.dp),
                                    icon = Icons.Rounded.Check,
                                    enabled = guardCode.isNotBlank(),
                                )
                                // The aura_s_left format takes a status text and a number of
                                // seconds. The reconnect message wins over the default waiting
                                // text.
                                LoginNote(
                                    strings.localize(
                                        R.string.aura_s_left,
                                        bootstrapping ?: strings.localize(R.string.aura_waiting_for_a_code_or_mobile_approval),
                                        guard.remainingSeconds,
                                    ),
                                )
                            }

                            LoginStep.APPROVAL -> {
                                // APPROVAL is chosen only for a Waiting state. It shows the
                                // state's message, a spinner and the countdown.
                                val waiting = snapshot.state as PairingState.Waiting
                                LoginNote(strings.localize(waiting.message))
                                Box(
                                    modifier = Modifier
                                        .settingsTextInsets()
                                        .padding(vertical = 8.dp),
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = accentColor(),
                                        strokeWidth = 2.dp,
                                    )
                                }
                                LoginNote(
                                    strings.localize(
                                        R.string.aura_s_left,
                                        bootstrapping ?: strings.localize(R.string.aura_checking_approval),
                                        waiting.remainingSeconds,
                                    ),
                                )
                            }

                            LoginStep.CREDENTIALS -> {
                                // While busy, the account field drops the requester. Focus then
                                // goes to the cancel button if a flow is pending; otherwise the
                                // request finds no target.
                                val accountModifier = if (!snapshot.busy) {
                                    Modifier.focusRequester(stepFocusRequester)
                                } else {
                                    Modifier
                                }
                                // Both fields are disabled while busy, so the values being
                                // submitted cannot change mid-attempt.
                                LoginInput(
                                    value = accountName,
                                    onValueChange = { accountName = it },
                                    label = strings.localize(R.string.aura_steam_account_name),
                                    modifier = accountModifier,
                                    enabled = !snapshot.busy,
                                    keyboardOptions = KeyboardOptions(
                                        autoCorrectEnabled = false,
                                        imeAction = ImeAction.Next,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onNext = {
                                            if (active) {
                                                // The IME Next action jumps straight to the password
                                                // field through its own requester, which is separate
                                                // from stepFocusRequester.
                                                passwordFocusRequester.requestFocus()
                                            }
                                        },
                                    ),
                                )
                                Spacer(Modifier.height(14.dp))
                                // Being busy forces the password hidden without clearing
                                // passwordVisible, so the previous choice comes back once busy
                                // ends.
                                val showPassword = passwordVisible && !snapshot.busy
                                LoginInput(
                                    value = password,
                                    onValueChange = { password = it },
                                    label = strings.localize(R.string.aura_password),
                                    modifier = Modifier.focusRequester(passwordFocusRequester),
                                    enabled = !snapshot.busy,
                                    keyboardOptions = KeyboardOptions(
                                        autoCorrectEnabled = false,
                                        keyboardType = KeyboardType.Password,
                                        imeAction = ImeAction.Done,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onDone = {
                                            if (active) {
                                                submitCredentials()
                                            }
                                        },
                                    ),
                                    visualTransformation = if (showPassword) {
                                        VisualTransformation.None
                                    } else {
                                        PasswordVisualTransformation()
                                    },
                                    trailingIcon = {
                                        SettingsIconButton(
                                            icon = if (passwordVisible && !snapshot.busy) {
                                                Icons.Rounded.VisibilityOff
                                            } else {
                                                Icons.Rounded.Visibility
                                            },
                                            contentDescription = if (passwordVisible && !snapshot.busy) {
                                                strings.localize(R.string.aura_hide_password)
                                            } else {
                                                strings.localize(R.string.aura_show_password)
                                            },
                                            onClick = { passwordVisible = !passwordVisible },
                                            enabled = !snapshot.busy,
                                        )
                                    },
                                )
                                Spacer(Modifier.height(18.dp))
                                // The label switches to the signing-in text while busy. The
                                // enabled rule matches submitCredentials, but it uses the
                                // snapshot's busy value.
                                LoginButton(
                                    text = if (snapshot.busy) {
                                        strings.localize(R.string.aura_signing_in)
                                    } else {
                                        strings.localize(R.string.aura_sign_in_to_steam)
                                    },
                                    onClick = submitCredentials,
                                    icon = Icons.AutoMirrored.Rounded.Login,
                                    enabled = accountName.isNotBlank() && password.isNotEmpty() && !snapshot.busy,
                                )
                                // The reconnect message comes first. Otherwise the line shows the
                                // Connecting state's message when the snapshot is Connecting.
                                LoginNote(
                                    bootstrapping
                                        ?: strings.localize((snapshot.state as? PairingState.Connecting)?.message ?: ""),
                                )
                            }

                            LoginStep.QR -> {
                                val qrState = snapshot.state as PairingState.Qr
                                // The bitmap is rebuilt only when qrUrl changes, not on every
                                // recomposition caused by the countdown.
                                val qrBitmap = remember(qrState.qrUrl) {
                                    // ZXing encodes the URL into a 224 by 224 BitMatrix that
                                    // includes its quiet margin.
                                    val qrMatrix = QRCodeWriter().encode(qrState.qrUrl, BarcodeFormat.QR_CODE, 224, 224)
                                    val bitmap = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888)
                                    // Pixels are stored row by row. Index 225 maps to x = 1, y =
                                    // 1; set modules become black and all others white.
                                    val pixels = IntArray(224 * 224) { index ->
                                        if (qrMatrix.get(index % 224, index / 224)) Color.BLACK else Color.WHITE
                                    }
                                    // The stride equals the 224-pixel width because the rows are
                                    // packed with no padding.
                                    bitmap.setPixels(pixels, 0, 224, 0, 0, 224, 224)
                                    bitmap.asImageBitmap()
                                }
                                Box(
                                    modifier = Modifier
                                        .settingsTextInsets()
                                        .padding(vertical = 8.dp),
                                ) {
                                    // The 224-pixel bitmap is scaled to 172 dp or 132 dp and
                                    // clipped to rounded corners.
                                    Image(
                                        bitmap = qrBitmap,
                                        contentDescription = strings.localize(R.string.aura_scan_this_sign_in_qr_code_with),
                                        modifier = Modifier
                                            .size(if (maxHeightSmall) 132.dp else 172.dp)
                                            .clip(RoundedCornerShape(12.dp)),
                                    )
                                }
                                LoginNote(strings.localize(R.string.aura_scan_and_approve_in_the_steam_mobile))
                                // This shows the same countdown as the other waiting steps, using
                                // the QR state's remaining seconds.
                                LoginNote(
                                    strings.localize(
                                        R.string.aura_s_left,
                                        bootstrapping ?: strings.localize(R.string.aura_checking_approval),
                                        qrState.remainingSeconds,
                                    ),
                                )
                            }

                            LoginStep.CONNECTING -> {
                                Box(
                                    modifier = Modifier
                                        .settingsTextInsets()
                                        .padding(vertical = 12.dp),
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = accentColor(),
                                        strokeWidth = 2.dp,
                                    )
                                }
                                // CONNECTING is chosen only for a Connecting state when
                                // credentials mode is off, so this cast matches the snapshot.
                                LoginNote(
                                    bootstrapping
                                        ?: strings.localize((snapshot.state as PairingState.Connecting).message),
                                )
                            }

                            LoginStep.WELCOME -> {
                                // WELCOME offers only the QR route here. The account-and-password
                                // route is the switch button at the bottom.
                                LoginButton(
                                    text = strings.localize(R.string.aura_sign_in_with_steam_qr_code),
                                    onClick = onStartQr,
                                    modifier = Modifier.focusRequester(stepFocusRequester),
                                    icon = Icons.Rounded.QrCode2,
                                    contentDescription = strings.localize(R.string.aura_scan_and_approve_in_the_steam_mobile),
                                )
                            }
                        }

                        // The error is read from the snapshot. In practice only CREDENTIALS and
                        // WELCOME, the steps an Error state maps to, show it below their content.
                        val errorState = snapshot.state as? PairingState.Error
                        // Keeps the last error so it stays visible while the section animates out.
                        var lastError by remember { mutableStateOf(errorState) }

                        // SideEffect runs after each successful composition. When the error
                        // becomes null, lastError keeps the previous one, so the text stays
                        // readable while the section shrinks.
                        SideEffect {
                            if (errorState != null) {
                                lastError = errorState
                            }
                        }

                        AnimatedVisibility(
                            visible = errorState != null,
                            enter = fadeIn(tween(240)) + expandVertically(tween(280)),
                            exit = fadeOut(tween(180)) + shrinkVertically(tween(280)),
                        ) {
                            // A live error wins. During the exit animation, the retained error
                            // fills in the text.
                            val currentHint = errorState ?: lastError

                            Column(modifier = Modifier.fillMaxWidth()) {
                                LoginNote(
                                    currentHint?.let { strings.localize(it.message) } ?: "",
                                    error = true,
                                )
                                // Once the error clears, this button is disabled rather than
                                // removed, so it stays in the shrinking layout but cannot be
                                // tapped.
                                val diagText = currentHint?.diagnostic
                                if (diagText != null) {
                                    LoginButton(
                                        text = strings.localize(R.string.aura_copy_diagnostics),
                                        onClick = { copyText(diagText) },
                                        icon = Icons.Rounded.ContentCopy,
                                        enabled = errorState != null,
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(8.dp))

                        // A pending flow shows cancel and copy-report. Otherwise a single button
                        // switches between the QR route and the form.
                        if (snapshotPending) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                LoginButton(
                                    text = strings.localize(R.string.aura_cancel_sign_in),
                                    onClick = cancel,
                                    modifier = if (snapshot.step != LoginStep.GUARD) {
                                        Modifier.focusRequester(stepFocusRequester)
                                    } else {
                                        Modifier
                                    },
                                    icon = Icons.Rounded.Close,
                                )
                                // The report is requested from onCopyDiagnostics at tap time, so
                                // it reflects the moment of copying.
                                LoginButton(
                                    text = strings.localize(R.string.aura_copy_report),
                                    onClick = { copyText(onCopyDiagnostics()) },
                                    icon = Icons.Rounded.ContentCopy,
                                )
                            }
                        } else {
                            // From CREDENTIALS, this switches to QR and starts it at once. From
                            // WELCOME or EXPIRED_QR, it opens the form. The form shows only after
                            // onCancel leads to a state other than QrExpired, because that state
                            // maps to EXPIRED_QR whatever credentialsMode is.
                            LoginButton(
                                text = if (snapshot.step == LoginStep.CREDENTIALS) {
                                    strings.localize(R.string.aura_use_a_qr_code_instead)
                                } else {
                                    strings.localize(R.string.aura_use_account_and_password)
                                },
                                onClick = {
                                    cancel()
                                    credentialsMode = snapshot.step != LoginStep.CREDENTIALS
                                    password = ""

                                    if (!credentialsMode) {
                                        // Only the QR direction starts a flow. Opening the form
                                        // waits for the user to submit.
                                        onStartQr()
                                    }
                                },
                                icon = if (snapshot.step == LoginStep.CREDENTIALS) {
                                    Icons.Rounded.QrCode2
                                } else {
                                    Icons.AutoMirrored.Rounded.Login
                                },
                                contentDescription = strings.localize(R.string.aura_your_sign_in_is_encrypted_on_this),
                            )
                        }
                    }
                }
            }
        }
    }
}
