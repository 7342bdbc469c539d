/*
 * Tracks connected game controllers and turns joystick and hat motion into synthetic key events.
 * Device add, change and remove callbacks rebuild the list of non-virtual gamepad and joystick
 * devices, publish their names as a StateFlow and pass their details to a callback. Motion events
 * feed DirectionalInputState, whose key changes become KeyEvents with matching down times. A held
 * direction repeats after 330 ms and then every 110 ms through a main-looper Handler.
 * startMonitoring registers the listener, and stopMonitoring or resetInputState release every held
 * key so that none is left pressed.
 */
package aura.obfuscated

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class InputDeviceMonitor(
    context: Context,
    private val onActivity: () -> Unit = {},
    private val onDevicesChanged: (List<ControllerDeviceInfo>) -> Unit = {},
    private val onDeviceEvent: (Int) -> Unit = {},
    private val onSyntheticKeyEvent: (KeyEvent) -> Unit,
) : InputManager.InputDeviceListener {
    private val inputManager = context.getSystemService(InputManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val _deviceNames = MutableStateFlow<List<String>>(emptyList())
    val deviceNames: StateFlow<List<String>> = _deviceNames.asStateFlow()
    private val directional = DirectionalInputState()
    // Maps a key code to the uptime of its first down event, so that repeats and the final up
    // event carry that down time.
    private val pressedDownTimes = LinkedHashMap<Int, Long>()
    private var connectedDeviceIds = emptySet<Int>()
    // -1 means no device currently owns the held inputs.
    private var lastDeviceId = -1

    // Re-emits the held direction while the stick or hat stays pushed.
    private val repeatRunnable = object : Runnable {
        override fun run() {
            // A null repeat ends the loop, because the runnable is only posted again after a
            // repeat is emitted.
            val repeat = directional.nextRepeat() ?: return
            emitKeyEvent(repeat)
            handler.postDelayed(this, 110L)
        }
    }

    fun startMonitoring() {
        // Device callbacks run on the main-looper handler, and the current device list is read
        // right away.
        inputManager.registerInputDeviceListener(this, handler)
        refreshDevices()
    }

    fun stopMonitoring() {
        inputManager.unregisterInputDeviceListener(this)
        releaseHeldInputs()
    }

    fun resetInputState() {
        releaseHeldInputs()
    }

    override fun onInputDeviceAdded(deviceId: Int) {
        refreshDevices()
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        refreshDevices()
    }

    // Removing the device that owns held inputs releases them first, so its keys are not left
    // stuck down.
    override fun onInputDeviceRemoved(deviceId: Int) {
        if (deviceId == lastDeviceId) {
            releaseHeldInputs()
        }
        refreshDevices()
    }

    fun handleKeyEvent(event: KeyEvent) {
        // Only fresh, uncancelled key presses from gamepads are counted; these events are observed
        // and never consumed.
        if (event.action != KeyEvent.ACTION_DOWN || event.isCanceled) return
        if (!GamepadKeyEvents.isGamepadEvent(event)) return
        refreshIfUnknown(event.deviceId)
        onDeviceEvent(event.deviceId)
        // Auto-repeated presses report the device but are not counted as new activity.
        if (event.repeatCount == 0) {
            onActivity()
        }
    }

    fun handleMotionEvent(event: MotionEvent): Boolean {
        // Returning false for non-joystick or non-move events lets the caller handle them
        // elsewhere.
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK || event.action != MotionEvent.ACTION_MOVE) return false
        refreshIfUnknown(event.deviceId)
        if (lastDeviceId != event.deviceId) {
            // Switching controllers sends up events for the old device's held keys while
            // lastDeviceId still names that device.
            releaseHeldInputs()
            lastDeviceId = event.deviceId
        }
        var x = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        var y = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        val previousDirection = directional.currentDirection
        // The hat takes priority; the left stick is used when the hat is centred.
        if (x == 0f) {
            x = event.getAxisValue(MotionEvent.AXIS_X)
        }
        if (y == 0f) {
            y = event.getAxisValue(MotionEvent.AXIS_Y)
        }
        for (key in directional.updateAxes(
            x,
            y,
            maxOf(
                event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE)
            ),
            maxOf(
                event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS)
            )
        )) {
            emitKeyEvent(key)
        }
        if (previousDirection != directional.currentDirection) {
            // A change of direction restarts the repeat timer; a move back to centre (null)
            // cancels it without scheduling another.
            handler.removeCallbacks(repeatRunnable)
            if (directional.currentDirection != null) {
                handler.postDelayed(repeatRunnable, 330L)
            }
        }
        return true
    }

    private fun releaseHeldInputs() {
        handler.removeCallbacks(repeatRunnable)
        // Up events are emitted before lastDeviceId is reset, so they carry the releasing device's
        // id.
        for (key in directional.releaseAll()) {
            emitKeyEvent(key)
        }
        pressedDownTimes.clear()
        lastDeviceId = -1
    }

    private fun refreshDevices() {
        val connectedDevices = inputManager.inputDeviceIds.toList()
            .mapNotNull(inputManager::getInputDevice)
            .filter { !it.isVirtual && (it.supportsSource(InputDevice.SOURCE_GAMEPAD) || it.supportsSource(InputDevice.SOURCE_JOYSTICK)) }
        connectedDeviceIds = connectedDevices.map(InputDevice::getId).toSet()
        _deviceNames.value = connectedDevices.map(InputDevice::getName)
        onDevicesChanged(connectedDevices.map {
            ControllerDeviceInfo(
                id = it.id,
                name = it.name,
                vendorId = it.vendorId,
                productId = it.productId,
                descriptor = it.descriptor,
            )
        })
    }

    private fun refreshIfUnknown(deviceId: Int) {
        // Negative ids are skipped; an event from any other unlisted device triggers a rescan.
        if (deviceId >= 0 && deviceId !in connectedDeviceIds) {
            refreshDevices()
        }
    }

    private fun emitKeyEvent(key: ControllerAxisKey) {
        if (key.isDown) {
            // Only down events report the device and count as activity, and only the first
            // uncancelled press of a key counts.
            onDeviceEvent(lastDeviceId)
            if (key.repeatCount == 0 && !key.isCanceled) {
                onActivity()
            }
        }
        val eventTime = SystemClock.uptimeMillis()
        // Keep the original down time so the up event pairs with its down event.
        val downTime = if (key.isDown) {
            // Example: a down at 1000 stores 1000, repeats at 1330 and 1440 reuse it, and the up
            // at 1500 removes it and also uses 1000.
            pressedDownTimes.getOrPut(key.code) { eventTime }
        } else {
            // An up with no recorded down falls back to its own event time.
            pressedDownTimes.remove(key.code) ?: eventTime
        }
        onSyntheticKeyEvent(
            KeyEvent(
                downTime,
                eventTime,
                if (key.isDown) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP,
                key.code,
                key.repeatCount,
                0,
                lastDeviceId,
                0,
                if (key.isCanceled) KeyEvent.FLAG_CANCELED else 0,
                InputDevice.SOURCE_JOYSTICK,
            ),
        )
    }
}
