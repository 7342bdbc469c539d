package com.winlator.inputcontrols

import android.content.Context
import android.content.SharedPreferences
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice

/**
 * Picks the vibrator for game rumble from the settings (a controller's or the phone's) and plays
 * it. It tells onStateChanged when input devices come or go, and vibrates only while active.
 */
class GamepadRumbleController(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val onStateChanged: () -> Unit,
) {
    /** A vibrator that can play rumble; amplitudeControl is false when it only turns on or off. */
    class Output(val vibrator: Vibrator, val isController: Boolean) {
        val amplitudeControl: Boolean get() = vibrator.hasAmplitudeControl()
    }

    private val inputManager = context.getSystemService(InputManager::class.java)
    private var active = false
    private var current: Output? = null

    private val deviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = onStateChanged()
        override fun onInputDeviceRemoved(deviceId: Int) = onStateChanged()
        override fun onInputDeviceChanged(deviceId: Int) = onStateChanged()
    }

    init {
        inputManager?.registerInputDeviceListener(deviceListener, Handler(Looper.getMainLooper()))
    }

    fun setActive(value: Boolean) {
        active = value
        if (!value) stop()
    }

    /** The output the settings choose for the controller with this descriptor, or null if none can vibrate. */
    fun selectedOutput(descriptor: String?): Output? {
        val controller = controllerVibrator(descriptor)?.let { Output(it, true) }
        val phone = phoneVibrator()?.let { Output(it, false) }
        return when (GamepadVibrationSettings.read(preferences).output) {
            VibrationOutput.AUTO -> controller ?: phone
            VibrationOutput.CONTROLLER -> controller
            VibrationOutput.PHONE -> phone
        }
    }

    /** Plays a short test rumble; false when it cannot (inactive, off, zero strength or no output). */
    fun test(descriptor: String?): Boolean = rumble(descriptor, 300L)

    private fun rumble(descriptor: String?, durationMillis: Long): Boolean {
        val options = GamepadVibrationSettings.read(preferences)
        if (!active || !options.enabled || options.strength <= 0) return false
        val output = selectedOutput(descriptor) ?: return false
        val amplitude = if (output.amplitudeControl) (options.strength * 255 / 100).coerceIn(1, 255) else VibrationEffect.DEFAULT_AMPLITUDE
        return runCatching {
            stop()
            output.vibrator.vibrate(VibrationEffect.createOneShot(durationMillis, amplitude))
            current = output
        }.isSuccess
    }

    private fun stop() {
        current?.vibrator?.cancel()
        current = null
    }

    fun close() {
        setActive(false)
        inputManager?.unregisterInputDeviceListener(deviceListener)
    }

    private fun controllerVibrator(descriptor: String?): Vibrator? {
        if (descriptor == null) return null
        val device = InputDevice.getDeviceIds().asSequence().mapNotNull(InputDevice::getDevice)
            .firstOrNull { it.descriptor == descriptor } ?: return null
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            device.vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            device.vibrator
        }
        return vibrator.takeIf { it.hasVibrator() }
    }

    private fun phoneVibrator(): Vibrator? {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        return vibrator?.takeIf { it.hasVibrator() }
    }
}
