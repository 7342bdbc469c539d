/*
 * Function object that calls the input config store's cycleMode each time it is invoked.
 */
package dev.aura.console.runtime

import aura.obfuscated.InputConfigStore

internal class CycleModeAction(
    private val store: InputConfigStore,
) : () -> Unit {
    override fun invoke() = store.cycleMode()
}
