/*
 * Shares one feedback controller with composables and feeds it raw input from the activity window.
 * ProvideInteractionFeedback makes a controller per context and enables it only while the
 * lifecycle is at least RESUMED. It also wraps the window callback, so key, touch and
 * generic-motion events and focus loss reach the controller before normal dispatch, then exposes
 * the controller through LocalFeedbackController. feedbackAction and rememberFeedbackInteractions
 * read that local to call onMoveForward or onMoveBackward for actions, focus and releases; with no
 * provider above them the local is null and those calls are skipped.
 */
@file:JvmName("InteractionFeedbackKt")

package aura.obfuscated

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.aura.console.MainActivity

/**
 * Defaults to null, so every consumer uses safe calls and gives no feedback outside
 * ProvideInteractionFeedback.
 */
val LocalFeedbackController: ProvidableCompositionLocal<FeedbackController?> =
    staticCompositionLocalOf<FeedbackController?> { null }

@Composable
fun ProvideInteractionFeedback(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The cast yields null for any other activity type, which leaves activityWindow null so the
    // window wrapping effect installs nothing.
    val activity = LocalActivity.current as? MainActivity
    val activityWindow = activity?.window
    val currentView = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on context: a new context creates a new controller, and the effect below, keyed on
    // feedback, closes the old one.
    val feedback = remember(context) {
        FeedbackController(context)
    }

    // On dispose this removes the observer and closes the controller, so the controller lives only
    // as long as this effect.
    DisposableEffect(feedback, lifecycleOwner) {
        // The event is ignored and the current state reread, so for example ON_PAUSE drops the
        // state to STARTED and disables feedback, and ON_RESUME enables it again.
        val observer = LifecycleEventObserver { _, _ ->
            val active =
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            feedback.setEnabled(active)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets the enabled state right away rather than relying on the next lifecycle event.
        val active =
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        feedback.setEnabled(active)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            feedback.close()
        }
    }

    // Reruns when the controller, window or view changes; the old callback is restored before a
    // new wrapper is installed.
    DisposableEffect(feedback, activityWindow, currentView) {
        val previousCallback = activityWindow?.callback
        // With no window or no existing callback there is nothing to delegate to, so an empty
        // dispose result is returned.
        if (activityWindow == null || previousCallback == null) {
            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() = Unit
            }
        }

        // Every method forwards to the previous callback and returns its result, so dispatch and
        // the consumed flag are unchanged; the controller only observes events, always before
        // forwarding.
        val wrapped = object : Window.Callback {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                feedback.onKeyEvent(event, currentView)
                return previousCallback.dispatchKeyEvent(event)
            }

            override fun dispatchKeyShortcutEvent(event: KeyEvent) =
                previousCallback.dispatchKeyShortcutEvent(event)

            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                feedback.onTouchEvent(event)
                return previousCallback.dispatchTouchEvent(event)
            }

            override fun dispatchTrackballEvent(event: MotionEvent) =
                previousCallback.dispatchTrackballEvent(event)

            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
                feedback.onGenericMotion(event, currentView)
                return previousCallback.dispatchGenericMotionEvent(event)
            }

            override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent) =
                previousCallback.dispatchPopulateAccessibilityEvent(event)

            override fun onCreatePanelView(featureId: Int) =
                previousCallback.onCreatePanelView(featureId)

            override fun onCreatePanelMenu(featureId: Int, menu: Menu) =
                previousCallback.onCreatePanelMenu(featureId, menu)

            override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) =
                previousCallback.onPreparePanel(featureId, view, menu)

            override fun onMenuOpened(featureId: Int, menu: Menu) =
                previousCallback.onMenuOpened(featureId, menu)

            override fun onMenuItemSelected(featureId: Int, item: MenuItem) =
                previousCallback.onMenuItemSelected(featureId, item)

            override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
                previousCallback.onWindowAttributesChanged(attrs)
            }

            override fun onContentChanged() {
                previousCallback.onContentChanged()
            }

            override fun onWindowFocusChanged(hasFocus: Boolean) {
                // Only focus loss resets the controller; gaining focus is just forwarded.
                if (!hasFocus) feedback.resetState()
                previousCallback.onWindowFocusChanged(hasFocus)
            }

            override fun onAttachedToWindow() {
                previousCallback.onAttachedToWindow()
            }

            override fun onDetachedFromWindow() {
                previousCallback.onDetachedFromWindow()
            }

            override fun onPanelClosed(featureId: Int, menu: Menu) {
                previousCallback.onPanelClosed(featureId, menu)
            }

            override fun onSearchRequested() =
                previousCallback.onSearchRequested()

            override fun onSearchRequested(searchEvent: SearchEvent) =
                previousCallback.onSearchRequested(searchEvent)

            override fun onWindowStartingActionMode(callback: ActionMode.Callback) =
                previousCallback.onWindowStartingActionMode(callback)

            override fun onWindowStartingActionMode(
                callback: ActionMode.Callback,
                type: Int
            ) = previousCallback.onWindowStartingActionMode(callback, type)

            override fun onActionModeStarted(mode: ActionMode) {
                previousCallback.onActionModeStarted(mode)
            }

            override fun onActionModeFinished(mode: ActionMode) {
                previousCallback.onActionModeFinished(mode)
            }
        }

        activityWindow.callback = wrapped
        onDispose {
            // Restores only if the wrapper is still installed, so a callback set later by other
            // code is not overwritten.
            if (activityWindow.callback === wrapped) {
                activityWindow.callback = previousCallback
            }
        }
    }

    CompositionLocalProvider(LocalFeedbackController provides feedback) {
        content()
    }
}

@Composable
internal fun feedbackAction(action: () -> Unit): () -> Unit {
    val feedback = LocalFeedbackController.current
    val currentView = LocalView.current
    val active = LocalInteractionEnabled.current
    return remember(active, feedback, currentView, action) {
        {
            if (active) {
                feedback?.onMoveForward(currentView)
                action()
            }
        }
    }
}

/** feedbackAction under the name Back handlers use. */
@Composable
internal fun rememberBackAction(action: () -> Unit): () -> Unit = feedbackAction(action)

/**
 * Returns an interaction source that triggers feedback: Focus calls onMoveBackward, and Release
 * calls onMoveForward only when releaseFeedback is true. The source is remembered once and
 * survives key changes, while collection restarts whenever a key changes. When enabled is false
 * nothing is collected, so the source still works but gives no feedback.
 */
@Composable
internal fun rememberFeedbackInteractions(
    enabled: Boolean = true,
    releaseFeedback: Boolean = false
): MutableInteractionSource {
    val source = remember { MutableInteractionSource() }
    val feedback = LocalFeedbackController.current
    val currentView = LocalView.current
    LaunchedEffect(source, feedback, currentView, enabled, releaseFeedback) {
        if (enabled) {
            source.interactions.collect { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus ->
                        feedback?.onMoveBackward(currentView)
                    is PressInteraction.Release ->
                        if (releaseFeedback) feedback?.onMoveForward(currentView)
                }
            }
        }
    }
    return source
}
