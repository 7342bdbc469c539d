package com.winlator.inputcontrols

/** Game vibration settings; strength is a percentage, 0..100. */
data class GamepadVibrationOptions(
    val enabled: Boolean = true,
    val strength: Int = 100,
    val output: VibrationOutput = VibrationOutput.AUTO,
)
