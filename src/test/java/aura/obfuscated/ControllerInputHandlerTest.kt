package aura.obfuscated

import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer
import dev.aura.console.AuraApplication
import dev.aura.console.runtime.CycleModeAction
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16 in-game input: pad buttons and sticks reach the X server as the mode's keys, buttons and pointer moves; the menu's action cycles the mode. */
@RunWith(RobolectricTestRunner::class)
class ControllerInputHandlerTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()

    private fun key(action: Int, code: Int) = KeyEvent(0, 0, action, code, 0, 0, 3, 0, 0, InputDevice.SOURCE_GAMEPAD)

    private fun stick(axis: Int, value: Float): MotionEvent {
        val properties = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(axis, value) }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 3, 0, InputDevice.SOURCE_JOYSTICK, 0)
    }

    @Test
    fun padInputBecomesKeysAndPointerMovesPerMode() {
        val store = app.archiveManager
        val server = XServer()
        val handler = ControllerInputHandler({ server }, {})
        val cycle = CycleModeAction(store)
        fun apply() = handler.applyProfile(store.state.value, GameKeymap(BindingLoadState.LOADED))

        apply()
        assertFalse(handler.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))

        cycle()
        apply()
        // Menu mode: A clicks the left mouse button.
        handler.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(setOf(Pointer.Button.BUTTON_LEFT), server.pressedButtons)
        handler.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(emptySet<Pointer.Button>(), server.pressedButtons)

        cycle()
        apply()
        assertEquals(KeyboardMouseMode.GAME, handler.mode)
        handler.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(setOf(XKeycode.KEY_SPACE), server.pressedKeys)
        handler.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        // The right stick held fully right moves the pointer 800 px/s at speed 1: six 16 ms ticks give 76 px.
        handler.onMotionEvent(stick(MotionEvent.AXIS_Z, 1f)) { false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(76 to 0, server.pointerX to server.pointerY)
        assertTrue(server.pressedKeys.isEmpty())

        cycle()
        apply()
        // Hybrid: only A is mapped; B and the sticks stay the game's own controller input.
        assertTrue(handler.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
        assertFalse(handler.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)))
        assertFalse(handler.onMotionEvent(stick(MotionEvent.AXIS_X, 1f)) { false })
        assertEquals(KeyboardMouseMode.HYBRID, InputConfigStore.getInstance(app).state.value.mode)
    }
}
