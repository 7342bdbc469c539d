/*
 * Clears a selection: invoking it writes null into selectionState through setSelection.
 */
package aura.obfuscated

import androidx.compose.runtime.MutableState

class SelectionResetter : Function0<Unit> {

    val selectionState: MutableState<Int?>

    constructor(selectionState: MutableState<Int?>) {
        this.selectionState = selectionState
    }

    override fun invoke() {
        clearSelection()
    }

    fun clearSelection() {
        setSelection(selectionState, null)
    }
}

/**
 * Stores value as is, with no range check, so any Int or null is accepted.
 */
internal fun setSelection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
