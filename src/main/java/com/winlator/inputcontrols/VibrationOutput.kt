package com.winlator.inputcontrols

/** Where game rumble goes: the controller when it can vibrate, else the phone (AUTO), or one of them. */
enum class VibrationOutput {
    AUTO,
    CONTROLLER,
    PHONE,
}
