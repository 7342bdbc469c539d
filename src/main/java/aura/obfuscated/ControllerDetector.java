package aura.obfuscated;

import android.view.InputDevice;
import android.view.KeyEvent;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ControllerDetector {

    // Backbone hardware is accepted by vendor id or name; anything else only with a DualShock or DualSense layout.
    public static final boolean isSupportedController(@NotNull ControllerDeviceInfo connectedController) {
        if (connectedController.getVendorId() != 13706
                && !StringsKt.contains(connectedController.getName(), "backbone", true)) {
            ControllerPreset layout = ControllerTypeDetector.INSTANCE.classify(connectedController);
            return layout == ControllerPreset.DUALSHOCK || layout == ControllerPreset.DUALSENSE;
        }
        return true;
    }

    @Nullable
    public static final GameMenuInput toControllerEvent(@NotNull KeyEvent event) {
        InputDevice device = event.getDevice();
        // Events with no device or from a virtual device yield null.
        if (device == null || device.isVirtual()) return null;
        ControllerDeviceInfo con = new ControllerDeviceInfo(device.getId(),
                device.getName(), device.getVendorId(), device.getProductId(),
                device.getDescriptor());

        // Events that GamepadKeyEvents.isGamepadEvent accepts skip the controller check; any other
        // key event needs a supported controller.
        if (!GamepadKeyEvents.isGamepadEvent(event) && !isSupportedController(con))
            return null;

        return new GameMenuInput(con, event.getKeyCode(), event.getScanCode());
    }
}
