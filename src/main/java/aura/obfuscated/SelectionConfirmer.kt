/*
 * Confirms the navigation's current index as the selection. When selectionMode is on, each
 * invocation passes navigation.currentIndex() and the four state holders to selectGame.
 */
package aura.obfuscated

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SelectionConfirmer(
    private val selectionMode: Boolean,
    private val navigation: Navigation,
    private val selectedIndex: MutableState<Int?>,
    private val pendingIndex: MutableState<Int?>,
    private val pressedIndex: MutableIntState,
    private val scrollPosition: MutableIntState
) : () -> Unit {

    override fun invoke() {
        confirmSelection()
    }

    fun confirmSelection() {
        // selectionMode is fixed at construction, so when it is false every invocation does
        // nothing.
        if (selectionMode) {
            selectGame(
                selectedIndex, pendingIndex, pressedIndex,
                scrollPosition, navigation.currentIndex()
            )
        }
    }
}
