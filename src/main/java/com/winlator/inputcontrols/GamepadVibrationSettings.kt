/*
 * Keeps the three vibration options under their own keys in the private gamepad_vibration
 * preferences file, reading them together as one GamepadVibrationOptions and writing each through
 * its own setter.
 */
package com.winlator.inputcontrols

import android.content.Context
import android.content.SharedPreferences

/** Reads and writes the game vibration settings in their own preferences file. */
object GamepadVibrationSettings {
    private const val ENABLED_KEY = "enabled"
    private const val STRENGTH_KEY = "strength"
    private const val OUTPUT_KEY = "output"

    fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("gamepad_vibration", Context.MODE_PRIVATE)

    // An unknown output name reads as AUTO, and strength is kept within 0..100.
    fun read(preferences: SharedPreferences): GamepadVibrationOptions {
        // Missing keys fall back to these defaults: enabled, strength 100 and AUTO.
        val defaults = GamepadVibrationOptions()
        return GamepadVibrationOptions(
            enabled = preferences.getBoolean(ENABLED_KEY, defaults.enabled),
            strength = preferences.getInt(STRENGTH_KEY, defaults.strength).coerceIn(0, 100),
            output = VibrationOutput.entries.firstOrNull { it.name == preferences.getString(OUTPUT_KEY, null) }
                ?: defaults.output,
        )
    }

    /**
     * A null key counts as relevant, as a preference listener can be handed null when the whole
     * file is cleared.
     */
    fun relevant(key: String?): Boolean = key == null || key in setOf(ENABLED_KEY, STRENGTH_KEY, OUTPUT_KEY)

    fun setEnabled(preferences: SharedPreferences, enabled: Boolean) {
        preferences.edit().putBoolean(ENABLED_KEY, enabled).apply()
    }

    fun setStrength(preferences: SharedPreferences, strength: Int) {
        // Out-of-range values are clamped before saving, e.g. 150 is stored as 100 and -5 as 0.
        preferences.edit().putInt(STRENGTH_KEY, strength.coerceIn(0, 100)).apply()
    }

    fun setOutput(preferences: SharedPreferences, output: VibrationOutput) {
        preferences.edit().putString(OUTPUT_KEY, output.name).apply()
    }
}
