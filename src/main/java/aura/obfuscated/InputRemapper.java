/*
 * Decides whether a controller key press counts as key code 109. matchesBinding first looks for a
 * stored binding under the device descriptor. Without one, it flags the device by vendor id or
 * name and runs remapKeyCode, which rewrites certain key and scan code pairs to 109. hasMappedCode
 * reports whether a code is one of those handled codes or belongs to any binding.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.Map;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class InputRemapper {
    @NotNull
    public static final InputRemapper INSTANCE = new InputRemapper();
    public static int $stable;

    // Applies the default arguments of remapKeyCode selected by the mask
    public static int remapKeyCode$default(InputRemapper remapper, boolean engaged, int keyCode, int scanCode, boolean isBackboneKey, boolean hardwareReportsMenu, boolean backboneEligible, int mask, Object marker) {
        // Each mask bit defaults one argument. Bit 0x20 is applied last, so backboneEligible
        // copies isBackboneKey after that has taken its own default; for example, mask 0x28 makes
        // both false.
        if ((mask & 4) != 0) {
            scanCode = 0;
        }
        if ((mask & 8) != 0) {
            isBackboneKey = false;
        }
        if ((mask & 0x10) != 0) {
            hardwareReportsMenu = false;
        }
        if ((mask & 0x20) != 0) {
            backboneEligible = isBackboneKey;
        }
        return remapper.remapKeyCode(engaged, keyCode, scanCode, isBackboneKey, hardwareReportsMenu, backboneEligible);
    }

    public final boolean isBackboneKey(int deviceId, @NotNull String deviceName) {
        // matchesBinding passes the vendor id as deviceId here; the name test is a
        // case-insensitive substring match.
        return deviceId == 13706 || StringsKt.contains(deviceName, "backbone", true);
    }

    public final int remapKeyCode(boolean engaged, int keyCode, int scanCode, boolean isBackboneKey, boolean hardwareReportsMenu, boolean backboneEligible) {
        // Checks run in this order: not engaged, or already 109, returns keyCode; then 130 or 120
        // on an eligible device; then 0 or 4 with scan code 314; then 4 on a backbone key with
        // scan code 158, or with scan code 0 when hardwareReportsMenu is set. For example, keyCode
        // 4 with scanCode 0 and hardwareReportsMenu false stays 4.
        return (!engaged || keyCode == 109) ? keyCode : (backboneEligible && (keyCode == 130 || keyCode == 120)) ? 109 : (scanCode == 314 && (keyCode == 0 || keyCode == 4)) ? 109 : (isBackboneKey && keyCode == 4 && (scanCode == 158 || (scanCode == 0 && hardwareReportsMenu))) ? 109 : keyCode;
    }

    public final boolean hasMappedCode(int keyCode, @NotNull Map<String, GameMenuBinding> bindings) {
        // These codes count as handled whatever the bindings hold; any other code needs a binding
        // with the same key code, so an empty map gives false.
        if (keyCode == 0 || keyCode == 4 || keyCode == 109 || keyCode == 120 || keyCode == 130) {
            return true;
        }
        for (GameMenuBinding binding : bindings.values()) {
            if (binding.getKeyCode() == keyCode) {
                return true;
            }
        }
        return false;
    }

    public final boolean matchesBinding(@NotNull GameMenuInput input, @NotNull Map<String, GameMenuBinding> bindings, boolean hardwareReportsMenu) {
        GameMenuBinding confirmed = bindings.get(input.getDevice().getDescriptor());
        if (confirmed != null) {
            // A stored binding decides alone: if it is invalid the result is false, with no
            // fallback to remapping.
            return confirmed.isValid() && confirmed.matches(input);
        }
        boolean backboneKey = isBackboneKey(input.getDevice().getVendorId(), input.getDevice().getName());
        return remapKeyCode(true, input.getKeyCode(), input.getScanCode(), backboneKey, hardwareReportsMenu, ControllerDetector.isSupportedController(input.getDevice())) == 109;
    }
}
