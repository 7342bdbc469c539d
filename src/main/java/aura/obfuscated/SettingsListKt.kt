/*
 * Renders a vertically scrolling settings screen: an optional title row with a back button, one
 * option per item, then a footer area that can take focus. A saveable selected key follows focus,
 * including the back button and details area through sentinel keys. A launched effect reads that
 * key to put keyboard focus back when the screen becomes active, the enabled keys change or input
 * switches to keyboard. The details area turns up/down keys into fixed-step scrolling while there
 * is room to scroll. Small helpers supply the shared horizontal insets and note text.
 */
@file:JvmName("SettingsListKt")

package aura.obfuscated

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.aura.console.R
import kotlinx.coroutines.launch

@Composable
internal fun SettingsList(
    items: List<SettingsItem>,
    title: String? = null,
    onBack: (() -> Unit)? = null,
    initialKey: String? = null,
    hasDetails: Boolean = false,
    itemContent: @Composable ColumnScope.(SettingsItem) -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    val strings = rememberAppStrings()
    val isActive = LocalActive.current
    val inputModeManager = LocalInputModeManager.current
    // Starts at initialKey, else the first enabled item's key, and is null when no item is
    // enabled. Because rememberSaveable runs this initializer only once, later changes to
    // initialKey or items do not reset the selection.
    var selectedKey by rememberSaveable { mutableStateOf(initialKey ?: items.firstOrNull { it.enabled }?.key) }
    val enabledKeys = items.filter { it.enabled }.map { it.key }
    // Rebuilt whenever the list of keys changes in content or order. For a repeated key, associate
    // keeps only the last entry, so both items get the same requester.
    val focusRequesters = remember(items.map { it.key }) { items.associate { it.key to FocusRequester() } }
    val backRequester = remember { FocusRequester() }
    val detailsRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // One key press scrolls this many pixels; at a density of 2.0 the 96dp step is 192px.
    val scrollStep = with(density) { 96.dp.toPx() }
    // The key selected when the effect was (re)started decides where focus is restored.
    val focusKey = selectedKey

    // Restarts when the active flag, the enabled key list (compared by equality) or the input mode
    // changes, so focus is placed again after each of these.
    LaunchedEffect(isActive, enabledKeys, inputModeManager.inputMode) {
        // Touch mode and inactive screens never have focus moved for them.
        if (!isActive || inputModeManager.inputMode != InputMode.Keyboard) return@LaunchedEffect
        // Waits one frame so the requesters are attached to composed nodes before requestFocus is
        // called.
        withFrameNanos { Unit }
        // Falls back to the first enabled key when the saved key is disabled or gone. For example,
        // a saved "wifi" that is now disabled, with enabled keys ["sound", "display"], gives
        // "sound". The sentinel keys are not item keys, so they also fall through to the first
        // enabled item here.
        val target = focusKey?.takeIf { it in enabledKeys } ?: enabledKeys.firstOrNull()
        // Order matters: the back sentinel applies only if a back button exists, and the details
        // sentinel only if details exist. Otherwise the resolved item is used, then the back
        // button. If none match, nothing is focused.
        when {
            focusKey == SettingsBackKey && onBack != null -> backRequester.requestFocus()
            focusKey == SettingsDetailsKey && hasDetails -> detailsRequester.requestFocus()
            target != null -> focusRequesters.getValue(target).requestFocus()
            onBack != null -> backRequester.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (title != null) {
            Row(
                modifier = Modifier
                    .settingsTextInsets()
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    SettingsIconButton(
                        icon = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = strings(R.string.aura_back),
                        onClick = onBack,
                        modifier = Modifier
                            .focusRequester(backRequester)
                            .onFocusChanged {
                                // The isActive check stops an inactive screen's focus events from
                                // overwriting the saved selection.
                                if (isActive && it.isFocused) selectedKey = SettingsBackKey
                            },
                    )
                }
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = if (onBack == null) 0.dp else 8.dp),
                    color = AuraColors.TitleColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Keying by item key ties each remembered BringIntoViewRequester to its item, not its
        // position, when the list is reordered.
        items.forEach { item ->
            key(item.key) {
                val bringIntoViewRequester = remember { BringIntoViewRequester() }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(bringIntoViewRequester),
                ) {
                    SettingsOption(
                        clickLabel = if (item.chosen == true) "${item.title} · ${strings(R.string.aura_selected_2)}" else item.title,
                        description = item.description,
                        title = item.title,
                        icon = item.icon,
                        enabled = item.enabled,
                        selected = item.chosen,
                        onClick = item.onClick?.let {
                            {
                                selectedKey = item.key
                                it()
                            }
                        },
                        bringIntoViewRequester = bringIntoViewRequester,
                        modifier = Modifier
                            .focusRequester(focusRequesters.getValue(item.key))
                            .onFocusChanged {
                                if (isActive && it.isFocused) selectedKey = item.key
                            },
                    )
                    itemContent(item)
                }
            }
        }
        // This area is focusable only while active with details, and then the focus effect can
        // return to it through the details sentinel.
        Column(
            modifier = Modifier
                .settingsTextInsets()
                .padding(top = 12.dp, bottom = 12.dp)
                .focusRequester(detailsRequester)
                .controllerTopEdgeBounce()
                .onFocusChanged {
                    if (isActive && it.isFocused) selectedKey = SettingsDetailsKey
                }
                .onPreviewKeyEvent { event ->
                    val delta = when {
                        // Down gives +step only while more content lies below. Up at the top gives
                        // 0, so the event is not consumed and normal focus movement takes over.
                        event.key == Key.DirectionDown && scrollState.canScrollForward -> scrollStep
                        event.key == Key.DirectionUp && scrollState.canScrollBackward -> -scrollStep
                        else -> 0f
                    }
                    // Up/down scroll the details area while it has focus; the key is consumed.
                    if (isActive && hasDetails && delta != 0f) {
                        // Only KeyDown scrolls, but the matching KeyUp is also consumed, so
                        // neither half of the press reaches focus navigation.
                        if (event.type == KeyEventType.KeyDown) {
                            coroutineScope.launch { scrollState.scrollBy(delta) }
                        }
                        true
                    } else false
                }
                .focusable(enabled = isActive && hasDetails),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            footer()
        }
    }
}

/**
 * Fills the width, keeps clear of horizontal safe-drawing insets such as cutouts, and adds 32dp on
 * each side.
 */
@Composable
internal fun Modifier.settingsTextInsets() = fillMaxWidth()
    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
    .padding(horizontal = 32.dp)

@Composable
internal fun SettingsNote(text: String, error: Boolean = false) {
    // The error flag picks the theme's error color instead of the muted color.
    Text(
        text = text,
        color = if (error) MaterialTheme.colorScheme.error else AuraColors.MutedColor,
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
}

/**
 * These share selectedKey with item keys, so an item whose key equals one of them would be treated
 * as the back button or details area by the focus effect.
 */
private const val SettingsBackKey = "_back"
private const val SettingsDetailsKey = "_details"
