/*
 * Supplies a static composition local for the KeyCaptureController whose default is null when
 * nothing provides one, and a helper that builds a copy of a KeyEvent with another key code while
 * keeping its times, action, repeat count, meta state, device, scan code, flags and source.
 */
package aura.obfuscated;

import android.view.KeyEvent;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import org.jetbrains.annotations.NotNull;

public final class KeyEvents {
    @NotNull
    public static final ProvidableCompositionLocal<KeyCaptureController> LocalInputState = CompositionLocalKt.staticCompositionLocalOf(KeyEvents::defaultInputState);

    public static final KeyCaptureController defaultInputState() {
        return null;
    }

    @NotNull
    public static final ProvidableCompositionLocal<KeyCaptureController> getLocalInputState() {
        return LocalInputState;
    }

    @NotNull
    public static final KeyEvent withKeyCode(@NotNull KeyEvent event, int keyCode) {
        event.getClass();
        return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
    }
}
