/*
 * Writes through the input config store and reads the state back through getInstance to check its
 * rules. A second bind of the same key replaces the first, and a native key lands in its own map.
 * OFF mode refuses bindings. On save, speed is clamped, or reset to 1 when it is not a number, and
 * NATIVE entries are dropped from a mode's table.
 */
package aura.obfuscated

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.winlator.inputcontrols.Binding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keyboard and mouse emulation settings: per-mode bindings, native keys, speed bounds, saved in preferences. */
@RunWith(RobolectricTestRunner::class)
class InputConfigStoreTest {
    @Test
    fun bindingsModesAndSpeedAreSaved() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val store = InputConfigStore.getInstance(context)
        store.bind(KeyboardMouseMode.MENU, BindingKey.A, Binding.KEY_SPACE)
        // Binding the same mode and key again replaces the earlier binding.
        store.bind(KeyboardMouseMode.MENU, BindingKey.A, Binding.KEY_A)
        store.useNativeBinding(BindingKey.B)
        store.cycleMode()
        // A speed of 5 is over the range and reads back as 3.
        store.persist(store.state.value.copy(speed = 5f))
        // OFF has no binding table, so binding in it throws.
        assertThrows(IllegalArgumentException::class.java) { store.bind(KeyboardMouseMode.OFF, BindingKey.A, Binding.KEY_A) }

        val saved = InputConfigStore.getInstance(context).state.value
        assertEquals(mapOf("A" to "KEY_A"), saved.menuBindings)
        assertEquals(mapOf("B" to "NATIVE"), saved.nativeBindings)
        assertEquals(KeyboardMouseMode.MENU, saved.mode)
        assertEquals(3f, saved.speed)

        store.unbind(KeyboardMouseMode.MENU, BindingKey.A)
        // A NaN speed falls back to 1, and a NATIVE value put in the game table is dropped,
        // leaving it empty.
        store.persist(store.state.value.copy(speed = Float.NaN, gameBindings = mapOf("A" to "NATIVE")))
        val cleared = InputConfigStore.getInstance(context).state.value
        assertEquals(emptyMap<String, String>(), cleared.menuBindings)
        assertEquals(emptyMap<String, String>(), cleared.gameBindings)
        assertEquals(1f, cleared.speed)
    }
}
