package aura.obfuscated

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import dev.aura.console.R
import dev.aura.console.screenTexts
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import standin.keystore.AndroidKeyStoreProvider

/**
 * The home page of an activity, with the recently played local game. One test a class: in a later test of the same
 * JVM, state set outside composition (focus opening a panel) was at times never recomposed.
 */
abstract class HomeScreen {
    init {
        AndroidKeyStoreProvider.install()
        // The covers float forever: frames wait for the clock, so idling ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }
    protected val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    protected val viewModel = ViewModelProvider(activity)[GameDownloadViewModel::class.java]
    protected val launched = mutableListOf<Game>()

    protected fun showHome(content: @Composable () -> Unit = { LauncherHomePage(viewModel, PaddingValues(), { launched += it }, {}, {}) }): Game {
        // The runtime outlives a test's application; no session is left from an earlier test.
        viewModel.app.wineController.sessionManager.run { state.value?.let { endSession(it.launchId) } }
        val picked = File(activity.cacheDir, "picked").apply { mkdirs() }
        File(picked, "Alpha").apply { mkdirs() }.resolve("alpha.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        runBlocking { viewModel.repository.importGame(Uri.fromFile(picked)) }
        viewModel.selectSource(ContentSource.LOCAL)
        val game = viewModel.repository.games().value.maxBy { it.id }
        viewModel.startGame(game) {}
        activity.setContent(content = content)
        settle()
        return game
    }

    protected fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

    protected fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walkNode(node: SemanticsNode) { out += node; node.children.forEach(::walkNode) }
        fun walk(view: View) {
            if (view is RootForTest) walkNode(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    protected fun descriptions() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    protected fun click(label: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && label in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    // Focus alone may already have opened the panel; then there is nothing to open.
    protected fun customAction(label: String) {
        nodes().flatMap { it.config.getOrNull(SemanticsActions.CustomActions).orEmpty() }.firstOrNull { it.label == label }?.action()
        settle()
    }
}

/** The home shows the recently played local game and opens its action panel. */
@RunWith(RobolectricTestRunner::class)
class LauncherHomeTest : HomeScreen() {
    @Test
    fun homeShowsRecentGameAndOpensItsActions() {
        val game = showHome()
        assertTrue(game.name in screenTexts(activity.window.decorView))
        val panel = listOf(R.string.aura_start_game, R.string.aura_manage, R.string.aura_delete_game_2).map(activity::getString)
        // Focus opens the cover's panel when the window hands focus to home; the cover's action hides and opens it.
        if (screenTexts(activity.window.decorView).containsAll(panel)) customAction(activity.getString(R.string.aura_hide_game_actions))
        assertTrue(panel.none { it in screenTexts(activity.window.decorView) })
        customAction(activity.getString(R.string.aura_open_game_management))
        assertTrue(screenTexts(activity.window.decorView).containsAll(panel))
        click(activity.getString(R.string.aura_start_game))
        assertEquals(listOf(game), launched)
    }
}

/** A backgrounded game gets the running row, resume and quit; the row goes when the game has ended. */
@RunWith(RobolectricTestRunner::class)
class RunningGameHomeTest : HomeScreen() {
    @Test
    fun backgroundedGameCanBeResumedAndQuit() {
        val game = showHome()
        val sessions = viewModel.app.wineController.sessionManager
        assertTrue(sessions.tryStart(game.id, "launch-1", game.name))
        sessions.setActive("launch-1", background = true)
        settle()
        // The running row reads as one item: the game's name, then its status.
        assertTrue("${game.name}, ${activity.getString(R.string.aura_game_running)}" in descriptions())
        customAction(activity.getString(R.string.aura_open_game_management))
        click(activity.getString(R.string.aura_continue_game))
        assertEquals(listOf(game), launched)
        // The shell resumes through the runtime, which hands back the running activity.
        assertTrue(viewModel.app.wineController.launchBlockedFor(game.id)!!.intent.getBooleanExtra("aura_resume_only", false))
        customAction(activity.getString(R.string.aura_open_game_management))
        click(activity.getString(R.string.aura_close))
        assertTrue(sessions.state.value!!.closing)
        assertTrue("${game.name}, ${activity.getString(R.string.aura_game_closing)}" in descriptions())
        sessions.endSession("launch-1")
        settle()
        assertTrue(descriptions().none { it.startsWith("${game.name}, ") })
    }
}

/** A local game that ran in the foreground shows its minutes in the details the home's manage action opens. */
@RunWith(RobolectricTestRunner::class)
class PlayTimeHomeTest : HomeScreen() {
    @Test
    fun playedGameShowsItsMinutes() {
        val game = showHome { ConsoleScreen(viewModel) }
        val sessions = viewModel.app.wineController.sessionManager
        assertTrue(sessions.tryStart(game.id, "launch-1", game.name))
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75))
        settle()
        sessions.endSession("launch-1")
        settle()
        customAction(activity.getString(R.string.aura_open_game_management))
        click(activity.getString(R.string.aura_manage))
        assertTrue(activity.getString(R.string.aura_minutes_played, 1) in screenTexts(activity.window.decorView))
    }
}
