/*
 * Installs a game through SteamDownloads, starts it, then composes ConsoleScreen and deletes the
 * game from its home panel twice. The first attempt runs while RuntimeLaunchDiagnostics reports a
 * launch begun, so the delete must fail with an operation error and leave game.exe on disk. The
 * second runs after that launch is finished, when the files and the home entry must go and the
 * error must clear. One confirm node, found once inside the dialog, is pressed for both attempts.
 */
package aura.obfuscated

import android.animation.ValueAnimator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performSemanticsAction
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.R
import dev.aura.console.steam.SteamDownloads
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The delete of a game's home panel removes its files and its place on home; while a game runs it is refused, and the refusal goes with the next attempt. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class DeleteGameTaskTest {
    /**
     * The rule owns no activity; content is set on a Robolectric ComponentActivity further down.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The custom accessibility action used to open the panel needs this opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun deleteRemovesFilesAndIsRefusedWhileAGameRuns() {
        val viewModel = SteamDownloads.start()
        val game = SteamDownloads.game
        SteamDownloads.download(viewModel)
        // Whether game.exe exists is how the test tells that the game's files survived or were
        // removed.
        val exe = File(viewModel.app.downloadManager.getGameDir(game.id), "game.exe")
        viewModel.startGame(game) {}
        // The covers float for as long as animators run.
        ReflectionHelpers.setStaticField(ValueAnimator::class.java, "sDurationScale", 0f)
        val console = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        console.setContent { AuraTheme { ConsoleScreen(viewModel) } }
        // Counts every node with the text, so it reports true even when a title appears more than
        // once, where onNodeWithText would fail.
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        compose.waitUntil(10_000) { shown(game.name) }
        // Focus may already have opened the game's panel; else its action opens it.
        val delete = console.getString(R.string.aura_delete_game_2)
        val manage = console.getString(R.string.aura_open_game_management)
        // The matcher picks the node whose custom actions include one labelled with the management
        // text, and that action is then run by label.
        if (!shown(delete)) compose.onNode(SemanticsMatcher(manage) { node -> node.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == manage } })
            .performCustomAccessibilityActionWithLabel(manage)
        // The panel sits below a small screen's edge: its buttons are pressed through their click actions.
        compose.onNodeWithText(delete).performSemanticsAction(SemanticsActions.OnClick)
        // The same delete text labels the panel button, so the confirm button is singled out by
        // requiring a dialog ancestor.
        val confirm = compose.onNode(hasText(delete) and hasAnyAncestor(isDialog()))

        // Begins a launch record so the delete sees a game as running.
        RuntimeLaunchDiagnostics.begin(viewModel.app, 20, 1)
        confirm.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { viewModel.operationError.value != null }
        assertEquals("请先退出正在运行的游戏，再删除游戏", viewModel.operationError.value)
        assertTrue(exe.isFile)

        RuntimeLaunchDiagnostics.finished(viewModel.app)
        // The refused attempt leaves the dialog's button in place, so the same node is pressed
        // again once the launch is finished.
        confirm.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { !exe.exists() && !shown(game.name) }
        // A successful delete clears the refusal left by the previous attempt.
        assertNull(viewModel.operationError.value)
        assertFalse(viewModel.isInstalled(game))
    }
}
