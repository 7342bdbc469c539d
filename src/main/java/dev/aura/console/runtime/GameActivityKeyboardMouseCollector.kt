package dev.aura.console.runtime

import aura.obfuscated.InputSettings

import kotlinx.coroutines.flow.FlowCollector

/** Applies each emitted keyboard/mouse configuration to the activity. */
class GameActivityKeyboardMouseCollector(
    private val activity: GameActivity,
) : FlowCollector<InputSettings?> {
    /**
     * Null emissions are forwarded too, so configureKeyboardMouse must accept a missing
     * configuration.
     */
    override suspend fun emit(value: InputSettings?) {
        activity.configureKeyboardMouse(value)
    }
}
