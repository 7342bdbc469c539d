package aura.obfuscated

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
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

/** J7 and J13: the home shows the recently played local game; a backgrounded game gets the running row, resume and quit. */
@RunWith(RobolectricTestRunner::class)
class LauncherHomeTest {
    init {
        AndroidKeyStoreProvider.install()
        // The covers float forever: frames wait for the clock, so idling ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val viewModel = ViewModelProvider(activity)[GameDownloadViewModel::class.java]
    private val launched = mutableListOf<Game>()

    private fun showHome(): Game {
        // The runtime outlives a test's application; no session is left from an earlier test.
        viewModel.app.wineController.sessionManager.run { state.value?.let { endSession(it.launchId) } }
        val picked = File(activity.cacheDir, "picked").apply { mkdirs() }
        File(picked, "Alpha").apply { mkdirs() }.resolve("alpha.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        runBlocking { viewModel.repository.importGame(Uri.fromFile(picked)) }
        viewModel.selectSource(ContentSource.LOCAL)
        val game = viewModel.repository.games().value.maxBy { it.id }
        viewModel.startGame(game) {}
        activity.setContent { LauncherHomePage(viewModel, PaddingValues(), { launched += it }, {}, {}) }
        settle()
        return game
    }

    @Test
    fun homeShowsRecentGame() {
        val game = showHome()
        assertTrue(game.name in screenTexts(activity.window.decorView))
    }

    @Test
    fun homeOpensTheGameActions() {
        val game = showHome()
        // Home focuses the current cover, and focus opens its panel; the cover's action hides and reopens it.
        val panel = listOf(R.string.aura_start_game, R.string.aura_manage, R.string.aura_delete_game_2).map(activity::getString)
        assertTrue(screenTexts(activity.window.decorView).containsAll(panel))
        panelAction(activity.getString(R.string.aura_hide_game_actions))
        assertTrue(panel.none { it in screenTexts(activity.window.decorView) })
        panelAction(activity.getString(R.string.aura_open_game_management))
        assertTrue(screenTexts(activity.window.decorView).containsAll(panel))
        click(activity.getString(R.string.aura_start_game))
        assertEquals(listOf(game), launched)
    }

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
    }

    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walkNode(node: SemanticsNode) { out += node; node.children.forEach(::walkNode) }
        fun walk(view: View) {
            if (view is RootForTest) walkNode(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun descriptions() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    private fun click(label: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && label in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun panelAction(label: String) {
        nodes().flatMap { it.config.getOrNull(SemanticsActions.CustomActions).orEmpty() }.single { it.label == label }.action()
        settle()
    }

    // Focus alone may already have opened the panel; then there is nothing to open.
    private fun customAction(label: String) {
        nodes().flatMap { it.config.getOrNull(SemanticsActions.CustomActions).orEmpty() }.firstOrNull { it.label == label }?.action()
        settle()
    }
}
