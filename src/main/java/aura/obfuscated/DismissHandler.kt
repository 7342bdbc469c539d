package aura.obfuscated

import androidx.compose.runtime.MutableState

class DismissHandler(
    private val navigation: Navigation,
    private val targetNavigation: Navigation,
    private val viewModel: AppViewModel,
    private val selectedIndex: MutableState<Int?>,
    private val pendingIndex: MutableState<Int?>
) : () -> Unit {

    fun onDismiss() {
        // targetNavigation goes first and navigation last. Both have the same type, so swapping
        // them would still compile.
        runItemActions(
            targetNavigation,
            viewModel,
            selectedIndex,
            pendingIndex,
            navigation
        )
    }

    override fun invoke() {
        onDismiss()
    }
}
