package aura.obfuscated

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull

/** Clicks the row whose click label is exactly [label] (a title that other texts may start with). */
fun SettingsScreen.press(label: String) {
    idle()
    fun find(node: SemanticsNode): SemanticsNode? =
        node.takeIf { it.config.getOrNull(SemanticsActions.OnClick)?.label == label } ?: node.children.firstNotNullOfOrNull(::find)
    fun walk(view: View): SemanticsNode? = (view as? RootForTest)?.let { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
    checkNotNull(walk(activity.window.decorView)?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "no \"$label\" in ${texts()}" }.invoke()
    idle()
}
