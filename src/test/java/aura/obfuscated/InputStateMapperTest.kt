package aura.obfuscated

import com.winlator.inputcontrols.Binding
import com.winlator.xserver.XServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules in-game input rests on: stick dead zone, pads merged, scroll taps that repeat, no key left held on a mode change. */
@RunWith(RobolectricTestRunner::class)
class InputStateMapperTest {
    private val events = mutableListOf<String>()
    private val mapper = InputStateMapper(object : InputBindingListener {
        override fun onSlotChanged(mask: Int, action: Int) { events += "move $mask,$action" }
        override fun onBindingChanged(binding: Binding, pressed: Boolean) { events += "$binding ${if (pressed) "down" else "up"}" }
    })

    @Test
    fun deadZonePadsAndScrollRepeat() {
        mapper.setBindings(ControlBindings.getBindingsFor(KeyboardMouseMode.GAME) + (BindingKey.R1 to Binding.MOUSE_SCROLL_DOWN), 1f)
        mapper.setDeviceAxes(1, PadAxes(leftY = -0.15f))
        assertEquals(emptyList<String>(), events)
        // W stays down while either pad pushes the left stick up.
        mapper.setDeviceAxes(1, PadAxes(leftY = -1f))
        mapper.setDeviceAxes(2, PadAxes(leftY = -1f))
        mapper.setDeviceAxes(1, PadAxes())
        assertEquals(listOf("KEY_W down"), events)
        mapper.removeDevice(2)
        assertEquals(listOf("KEY_W down", "KEY_W up"), events)

        events.clear()
        // Held scroll: one tap at once, the next after 0.35 s, then one every 0.1 s.
        mapper.setDeviceKey(1, BindingKey.R1, true)
        repeat(7) { mapper.update(0.045f) }
        assertEquals(1, events.count { it == "MOUSE_SCROLL_DOWN down" })
        repeat(4) { mapper.update(0.045f) }
        assertEquals(3, events.count { it == "MOUSE_SCROLL_DOWN down" })
    }

    @Test
    fun changingModeReleasesHeldKeys() {
        val server = XServer()
        val handler = ControllerInputHandler({ server }, {})
        handler.applyProfile(InputSettings(mode = KeyboardMouseMode.GAME), GameKeymap(BindingLoadState.LOADED))
        handler.controllerState.setDeviceKey(1, BindingKey.L3, true)
        assertEquals(1, server.pressedKeys.size)
        handler.applyProfile(InputSettings(mode = KeyboardMouseMode.MENU), GameKeymap(BindingLoadState.LOADED))
        assertTrue(server.pressedKeys.isEmpty())
    }
}
