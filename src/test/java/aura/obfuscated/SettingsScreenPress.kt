package aura.obfuscated

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Clicks the row whose click label is exactly [label] (a title that other texts may start with). */
fun SettingsScreen.press(label: String) {
    settle()
    fun find(node: SemanticsNode): SemanticsNode? =
        node.takeIf { it.config.getOrNull(SemanticsActions.OnClick)?.label == label } ?: node.children.firstNotNullOfOrNull(::find)
    fun walk(view: View): SemanticsNode? = (view as? RootForTest)?.let { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
    checkNotNull(walk(activity.window.decorView)?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "no \"$label\" in ${texts()}; labels ${labels()}" }.invoke()
    settle()
}

private fun SettingsScreen.labels(): List<String?> {
    val out = mutableListOf<String?>()
    fun walk(node: SemanticsNode) { node.config.getOrNull(SemanticsActions.OnClick)?.let { out += it.label }; node.children.forEach(::walk) }
    fun views(view: View) { if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode); if (view is ViewGroup) (0 until view.childCount).forEach { views(view.getChildAt(it)) } }
    views(activity.window.decorView)
    return out
}

/** Runs the main looper on its clock for a few frames, so state posted from other threads gets drawn. */
fun SettingsScreen.settle() = repeat(5) {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}
