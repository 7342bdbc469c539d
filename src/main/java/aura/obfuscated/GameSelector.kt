/*
 * Adapts four pieces of Compose selection state into an (Int) -> Unit callback that hands each
 * chosen index to the top-level selectGame.
 */
package aura.obfuscated

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class GameSelector(
    private val selectedIndex: MutableState<Int?>,
    private val pendingIndex: MutableState<Int?>,
    private val pressedIndex: MutableIntState,
    private val scrollPosition: MutableIntState
) : (Int) -> Unit {

    override fun invoke(p1: Int) {
        selectGame(p1)
    }

    fun selectGame(i: Int) {
        // Calls the five-argument top-level selectGame, not this member again.
        selectGame(selectedIndex, pendingIndex, pressedIndex, scrollPosition, i)
    }
}
