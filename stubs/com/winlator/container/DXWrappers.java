// Stand-in for the engine's DX wrapper settings: a container's dxwrapperConfig holds the DXVK
// and VKD3D key=value sets joined by "|".
package com.winlator.container;

import com.winlator.core.KeyValueSet;

public final class DXWrappers {
    private DXWrappers() {
    }

    public static KeyValueSet[] parseConfigs(String dxWrapper, String dxWrapperConfig) {
        String[] parts = (dxWrapperConfig != null ? dxWrapperConfig : "").split("\\|", -1);
        return new KeyValueSet[]{new KeyValueSet(parts[0]), new KeyValueSet(parts.length > 1 ? parts[1] : "")};
    }
}
