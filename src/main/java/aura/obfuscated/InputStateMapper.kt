/*
 * Turns raw gamepad state from several devices into press and release events and mouse motion for
 * a sink, through a configurable map from BindingKey to Binding. setDeviceAxes, setDeviceKey and
 * removeDevice update one device's entry and then call recompute, which merges all devices into
 * one value per binding. recompute reports press and release edges, starts scroll taps and stores
 * the mouse direction. update must be called each frame: it turns the stored direction into
 * whole-pixel moves and repeats scroll taps on a timer. setBindings resets all state whenever the
 * map or sensitivity actually changes.
 */
package aura.obfuscated

import com.winlator.inputcontrols.Binding
import kotlin.math.abs
import kotlin.math.max

class InputStateMapper(private val sink: InputBindingListener) {
    /**
     * Per-device state: digital keys currently down, plus the latest analog values, each 0..1.
     */
    data class Device(
        val keys: MutableSet<BindingKey> = mutableSetOf(),
        var axes: Map<BindingKey, Float> = emptyMap()
    )

    private val devices = LinkedHashMap<Int, Device>()
    private var bindings: Map<BindingKey, Binding> = emptyMap()
    private val pressed = LinkedHashSet<Binding>()
    /**
     * Active scroll bindings mapped to seconds left until their next repeat tap.
     */
    private val releaseTimers = LinkedHashMap<Binding, Float>()
    private var mouseDx = 0f
    private var mouseDy = 0f
    private var residualX = 0f
    private var residualY = 0f
    private var sensitivity = 1f

    /**
     * Stays true while the mouse direction is nonzero or a scroll repeat is pending, so update
     * still has work to do.
     */
    val hasInput: Boolean get() = mouseDx != 0f || mouseDy != 0f || releaseTimers.isNotEmpty()

    fun setBindings(newBindings: Map<BindingKey, Binding>, newSensitivity: Float) {
        // Skipping identical settings avoids reset, which would release every held binding.
        if (newBindings == bindings && sensitivity == newSensitivity) return
        reset()
        bindings = newBindings
        // NaN or infinity falls back to 1; otherwise 5 becomes 3 and 0.1 becomes 0.25.
        sensitivity = if (newSensitivity.isFinite()) newSensitivity.coerceIn(0.25f, 3f) else 1f
    }

    fun setDeviceAxes(deviceId: Int, axes: PadAxes) {
        val map = LinkedHashMap<BindingKey, Float>()
        putAxisPair(map, applyDeadzone(axes.leftX), BindingKey.LEFT_LEFT, BindingKey.LEFT_RIGHT)
        putAxisPair(map, applyDeadzone(axes.leftY), BindingKey.LEFT_UP, BindingKey.LEFT_DOWN)
        putAxisPair(map, applyDeadzone(axes.rightX), BindingKey.RIGHT_LEFT, BindingKey.RIGHT_RIGHT)
        putAxisPair(map, applyDeadzone(axes.rightY), BindingKey.RIGHT_UP, BindingKey.RIGHT_DOWN)
        putAxisPair(map, clampUnit(axes.hatX), BindingKey.LEFT, BindingKey.RIGHT)
        putAxisPair(map, clampUnit(axes.hatY), BindingKey.UP, BindingKey.DOWN)
        // Triggers keep only their positive half, so a negative reading counts as 0.
        map[BindingKey.L2] = clampUnit(axes.leftTrigger).coerceAtLeast(0f)
        map[BindingKey.R2] = clampUnit(axes.rightTrigger).coerceAtLeast(0f)
        devices.getOrPut(deviceId) { Device() }.axes = map
        recompute()
    }

    fun setDeviceKey(deviceId: Int, key: BindingKey, isDown: Boolean) {
        val device = devices.getOrPut(deviceId) { Device() }
        if (isDown) device.keys.add(key) else device.keys.remove(key)
        recompute()
    }

    fun removeDevice(deviceId: Int) {
        devices.remove(deviceId)
        recompute()
    }

    fun reset() {
        devices.clear()
        // Iterates a copy while sending releases; scroll bindings are not in pressed, since their
        // taps already released them.
        pressed.toList().forEach { sink.onBindingChanged(it, false) }
        pressed.clear()
        releaseTimers.clear()
        mouseDx = 0f
        mouseDy = 0f
        residualX = 0f
        residualY = 0f
    }

    fun update(frameSeconds: Float) {
        // With mouseDx 0.5, sensitivity 1 and dt 0.016, exactX is 6.4, so the move is 6 and 0.4
        // carries over; toInt truncates toward zero for negatives as well.
        val dt = if (frameSeconds.isFinite()) frameSeconds.coerceIn(0f, 0.05f) else 0f
        val exactX = residualX + mouseDx * sensitivity * 800f * dt
        val exactY = residualY + mouseDy * sensitivity * 800f * dt
        val dx = exactX.toInt()
        val dy = exactY.toInt()
        // Keep the fractional part so slow movement still accumulates into whole pixels.
        residualX = exactX - dx
        residualY = exactY - dy
        if (dx != 0 || dy != 0) sink.onSlotChanged(dx, dy)

        // After the first tap, a scroll binding repeats every 0.1 s; because dt is at most 0.05,
        // each binding taps at most once per call.
        for (binding in releaseTimers.keys.toList()) {
            val remaining = releaseTimers.getValue(binding) - dt
            if (remaining <= 0f) {
                tap(binding)
                releaseTimers[binding] = 0.1f
            } else {
                releaseTimers[binding] = remaining
            }
        }
    }

    /**
     * Each binding takes the maximum over all devices and keys of 1 for a held key or the key's
     * axis value, so opposite stick directions never cancel here.
     */
    fun recompute() {
        val values = LinkedHashMap<Binding, Float>()
        devices.values.forEach { device ->
            bindings.forEach { (key, binding) ->
                if (binding == Binding.NONE) return@forEach
                val isDown = if (key in device.keys) 1f else 0f
                val value = maxOf(isDown, device.axes[key] ?: 0f)
                values[binding] = maxOf(values[binding] ?: 0f, value)
            }
        }
        // Bindings already active use a lower threshold so they don't flicker near the edge.
        val active = values
            .filterKeys { !it.isMouseMove }
            .filter { (binding, value) ->
                val threshold = if (binding in pressed || binding in releaseTimers) 0.2f else 0.35f
                // A value of 0.3 does not press an idle binding but keeps a held one down.
                value > threshold
            }
            .keys

        // Scroll bindings are never held down; they repeat as taps while active.
        val scrollBindings = setOf(Binding.MOUSE_SCROLL_UP, Binding.MOUSE_SCROLL_DOWN)
        val held = active - scrollBindings
        (pressed - held).forEach { sink.onBindingChanged(it, false) }
        (held - pressed).forEach { sink.onBindingChanged(it, true) }
        pressed.clear()
        pressed.addAll(held)
        // Timers for scroll bindings that went inactive are dropped, which stops their repeats.
        releaseTimers.keys.retainAll(active)

        active.intersect(scrollBindings).forEach { binding ->
            if (binding !in releaseTimers) {
                // A newly active scroll binding taps at once, then waits 0.35 s before repeating.
                tap(binding)
                releaseTimers[binding] = 0.35f
            }
        }

        // Mouse direction is right minus left and down minus up, so equal opposite inputs give 0.
        mouseDx = (values[Binding.MOUSE_MOVE_RIGHT] ?: 0f) - (values[Binding.MOUSE_MOVE_LEFT] ?: 0f)
        mouseDy = (values[Binding.MOUSE_MOVE_DOWN] ?: 0f) - (values[Binding.MOUSE_MOVE_UP] ?: 0f)
        // Clearing the leftover fraction when an axis stops keeps a stale partial pixel from
        // adding to the next movement.
        if (mouseDx == 0f) residualX = 0f
        if (mouseDy == 0f) residualY = 0f
    }

    fun tap(binding: Binding) {
        sink.onBindingChanged(binding, true)
        sink.onBindingChanged(binding, false)
    }

    companion object {
        // Rescales the range outside the dead zone back to 0..1, keeping the sign.
        @JvmStatic
        fun applyDeadzone(value: Float): Float {
            val input = clampUnit(value)
            // An input of 0.59 gives (0.59 - 0.18) / 0.82 = 0.5, and -0.59 gives -0.5.
            if (abs(input) <= 0.18f) return 0f
            val sign = if (input < 0f) -1f else 1f
            return sign * ((abs(input) - 0.18f) / 0.82f)
        }

        @JvmStatic
        fun clampUnit(value: Float): Float = if (value.isFinite()) value.coerceIn(-1f, 1f) else 0f

        @JvmStatic
        fun putAxisPair(
            out: MutableMap<BindingKey, Float>,
            signed: Float,
            negativeKey: BindingKey,
            positiveKey: BindingKey
        ) {
            // A signed value of -0.4 writes 0.4 to the negative key and 0 to the positive key.
            out[negativeKey] = max(0f, -signed)
            out[positiveKey] = max(0f, signed)
        }
    }
}
