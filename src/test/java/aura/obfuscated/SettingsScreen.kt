package aura.obfuscated

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import dev.aura.console.screenTexts
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.keystore.AndroidKeyStoreProvider

/** A settings page shown in a plain activity, read and clicked through its semantics like a user would. */
class SettingsScreen(content: @Composable (AppViewModel) -> Unit) {
    init {
        // The view model restores the Steam session from the key store.
        AndroidKeyStoreProvider.install()
    }

    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    // The same instance viewModel() hands the pages inside this activity. Made by a factory of this
    // test's application: the default one is process-wide and keeps the first test's application.
    val viewModel = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[GameDownloadViewModel::class.java]

    init {
        activity.setContent { AuraTheme { content(viewModel) } }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun texts(): List<String> {
        idle()
        return windows().flatMap(::screenTexts)
    }

    /** Clicks the row holding [text], or else the first text that starts with it. */
    fun click(text: String) {
        idle()
        click(*windows().toTypedArray(), text = text)
        idle()
    }

    /** Idles the main looper until [done] holds; work on Dispatchers.IO finishes meanwhile. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; screen: ${texts()}" }
            Thread.sleep(20)
            idle()
        }
    }
    /** The activity's window and the dialog shown over it, if any. */
    private fun windows() = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
}

/** Clicks the row holding [text] in the Compose trees under [roots], or else the first text that starts with it. */
fun click(vararg roots: android.view.View, text: String) {
    fun find(match: (String) -> Boolean) = roots.flatMap(::nodes).firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { match(it.text) }
    }
    val node = find { it == text } ?: find { it.startsWith(text) } ?: error("no \"$text\" in ${roots.flatMap(::screenTexts)}")
    var row: SemanticsNode? = node
    while (row != null && row.config.getOrNull(SemanticsActions.OnClick) == null) row = row.parent
    checkNotNull(row?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }.invoke()
}

private fun nodes(root: android.view.View): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        out += node
        node.children.forEach(::walk)
    }
    fun walkViews(view: android.view.View) {
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walkViews(view.getChildAt(i))
    }
    walkViews(root)
    return out
}
