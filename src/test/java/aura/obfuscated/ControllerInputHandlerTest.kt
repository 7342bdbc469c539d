package aura.obfuscated

import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer
import dev.aura.console.AuraApplication
import dev.aura.console.R
import dev.aura.console.runtime.GameActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** In-game input: in GameActivity, typed keys reach the X server, pad buttons and sticks as the mode's keys, buttons and pointer moves; Select (or the game-menu button learned for the pad) opens the menu, whose item cycles the mode for the settings pages too. */
@RunWith(RobolectricTestRunner::class)
class ControllerInputHandlerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()

    private fun key(action: Int, code: Int) = KeyEvent(0, 0, action, code, 0, 0, 3, 0, 0, InputDevice.SOURCE_GAMEPAD)

    private fun stick(axis: Int, value: Float): MotionEvent {
        val properties = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(axis, value) }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 3, 0, InputDevice.SOURCE_JOYSTICK, 0)
    }

    @Test
    fun padInputReachesTheXServerPerMode() {
        // The store the settings pages show, made before the game starts.
        val settings = app.inputConfig
        val (screen, launcher) = launcherScreen(app)
        val game = Robolectric.buildActivity(GameActivity::class.java, screen.launch(launcher, app.importGame("Alpha"))).setup().get()
        val server = game.xServer
        fun press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { game.dispatchKeyEvent(key(it, code)) }
        fun cycleMode() = compose.onNodeWithText(app.getString(R.string.aura_kbm_title)).performClick().also { compose.waitForIdle() }

        // A typed key, as the soft keyboard sends it, is held on the X server until released.
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(setOf(XKeycode.KEY_A), server.pressedKeys)
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        assertTrue(server.pressedKeys.isEmpty())

        // Off: the pad stays the game's controller.
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(server.pressedButtons.isEmpty())
        press(KeyEvent.KEYCODE_BUTTON_SELECT)
        cycleMode()
        // Menu mode: A clicks the left mouse button.
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(setOf(Pointer.Button.BUTTON_LEFT), server.pressedButtons)
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(server.pressedButtons.isEmpty())

        cycleMode()
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(setOf(XKeycode.KEY_SPACE), server.pressedKeys)
        // The right stick held fully right moves the pointer 800 px/s at speed 1: six 16 ms ticks give 76 px.
        game.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_Z, 1f))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(76 to 0, server.pointerX to server.pointerY)
        assertEquals(KeyboardMouseMode.GAME, settings.state.value.mode)
        // Text the soft keyboard commits at once comes a character an event, with no key code: each is its key's press and release.
        val typed = mutableListOf<XKeycode>()
        ReflectionHelpers.setField(game, "xServer", object : XServer() {
            override fun injectKeyPress(keycode: XKeycode) { typed += keycode; super.injectKeyPress(keycode) }
        })
        "hi".forEach { game.dispatchKeyEvent(KeyEvent(0, it.toString(), 0, 0)) }
        assertEquals(listOf(XKeycode.KEY_H, XKeycode.KEY_I), typed)
        assertTrue(game.xServer.pressedKeys.isEmpty())
    }

    // A game-menu button learned for a pad opens the menu in its place: that pad's Select goes to the game.
    @Test
    fun learnedGameMenuButtonOpensTheMenu() {
        val (screen, launcher) = launcherScreen(app)
        val game = Robolectric.buildActivity(GameActivity::class.java, screen.launch(launcher, app.importGame("Alpha"))).setup().get()
        val pad = InputDevice.Builder().setId(4).setName("Wireless Controller").setDescriptor("pad4").setSources(InputDevice.SOURCE_GAMEPAD).build()
        app.appSettings.addSetting(GameMenuInput(ControllerDeviceInfo(4, pad.name, 0, 0, "pad4"), KeyEvent.KEYCODE_BUTTON_THUMBL, 317))
        fun press(code: Int, scanCode: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
            game.dispatchKeyEvent(KeyEvent(0, 0, it, code, 0, 0, 4, scanCode, 0, InputDevice.SOURCE_GAMEPAD).also { event -> shadowOf(event).setDevice(pad) })
        }
        val menu = app.getString(R.string.aura_game_menu)
        press(KeyEvent.KEYCODE_BUTTON_SELECT, 314)
        compose.onNodeWithText(menu).assertDoesNotExist()
        press(KeyEvent.KEYCODE_BUTTON_THUMBL, 317)
        compose.onNodeWithText(menu).assertExists()
    }
}
