/*
 * Shows a full-screen Compose overlay that reports dependency installation during game startup.
 * The initial progress comes from the activity's intent: the Steam bootstrap extra selects the
 * Steam client waiting for its client, and otherwise the named dependency starts at INSTALLING.
 * updateStage and updateVisualCppProgress replace the observable progress so the screen
 * recomposes. show attaches the view once, setActive hides it while keeping its layout, and close
 * or dispose tears it down permanently.
 */
package dev.aura.console.runtime

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import aura.obfuscated.DependencyProgress
import aura.obfuscated.showInstallingScreen
import aura.obfuscated.GameStartupSession
import aura.obfuscated.InstallStage
import aura.obfuscated.VisualCppInstallProgress

import com.winlator.core.GameStartupStage

/** Dependency installer overlay for game startup, including Steam client bootstrap. */
internal class DependencyStartupUi(
    private val activity: GameActivity,
    private var artwork: GameLaunchArtwork?,
    private val onVisibilityChanged: (Boolean) -> Unit,
) : GameStartupSession {
    private var composeView: ComposeView? = null
    private val installerRevealed = mutableStateOf(false)
    private var disposed = false
    /**
     * Only whether the extra is present matters; its value is never read.
     */
    private val steamBootstrap = activity.intent.hasExtra("aura_steam_bootstrap")
    /**
     * Kept as Compose state so that each copy assigned through state triggers recomposition of
     * Content.
     */
    private val stateHolder =
        mutableStateOf(
            DependencyProgress(
                stage =
                    if (steamBootstrap) {
                        InstallStage.WAITING_FOR_CLIENT
                    } else {
                        InstallStage.INSTALLING
                    },
                dependency =
                    if (steamBootstrap) {
                        DependencyKind.STEAM_CLIENT
                    } else {
                        // A missing or unrecognized kind extra ends up as UBISOFT_CONNECT through
                        // fromName.
                        DependencyKind.fromName(
                            activity.intent.getStringExtra(DependencyKind.DEPENDENCY_KIND_EXTRA),
                        )
                    },
                attempt = activity.intent.getIntExtra("aura_dependency_attempt", 1),
            ),
        )

    @Composable
    private fun Content() {
        // Falls back to 0 when the game id extra is absent.
        val gameId = activity.intent.getIntExtra("aura_game_id", 0)
        // A fresh action object is built on each recomposition, and each one calls back into the
        // activity.
        val requestReveal = RevealInstallerAction(activity)
        val requestCancel = CancelInstallerAction(activity)
        showInstallingScreen(gameId, artwork, state, installerRevealed.value, requestReveal, requestCancel)
    }

    /**
     * Copies the current progress, so the dependency, attempt and elapsed time are kept.
     */
    fun updateStage(stage: InstallStage) {
        state = state.copy(stage = stage)
    }

    /**
     * Passing null for vcProgress clears the installer details while still updating the elapsed
     * time.
     */
    fun updateVisualCppProgress(elapsedSeconds: Long, vcProgress: VisualCppInstallProgress?) {
        state = state.copy(elapsedSeconds = elapsedSeconds, installer = vcProgress)
    }

    override fun show(stage: GameStartupStage) {
        // These guards make show a no-op after dispose, on a second call, or when the activity is
        // finishing or destroyed. In those cases onVisibilityChanged is not called.
        if (disposed || composeView != null || activity.isFinishing || activity.isDestroyed) return
        onVisibilityChanged(true)
        composeView =
            ComposeView(activity).apply {
                // A clickable view consumes touches, so they do not reach the game views beneath
                // the overlay.
                isClickable = true
                // Releases the composition automatically if the view leaves the window before
                // dispose runs.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                setContent { Content() }
            }.also { activity.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }

    override fun setActive(active: Boolean) {
        installerRevealed.value = active
        // When active, installerRevealed is true and the view turns INVISIBLE, which keeps its
        // layout. When inactive, the view is VISIBLE.
        composeView?.visibility = if (active) View.INVISIBLE else View.VISIBLE
    }

    override fun close() {
        dispose()
    }

    override fun dispose() {
        // Repeated close or dispose calls return here, so onVisibilityChanged(false) fires at most
        // once.
        if (disposed) return
        disposed = true
        // Disposes the composition explicitly before detaching the view from whatever parent
        // addContentView gave it.
        composeView?.let { view ->
            view.disposeComposition()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        composeView = null
        artwork = null
        onVisibilityChanged(false)
    }

    /**
     * Reads and writes go through stateHolder, so the assignments in both update methods are
     * observed by Content.
     */
    private var state by stateHolder
}
