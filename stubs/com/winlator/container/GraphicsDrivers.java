// Stand-in for the engine's graphics driver settings: a container's graphicsDriver is
// "backend,renderer" (e.g. "turnip,zink") and its config is two key=value sets joined by "|".
package com.winlator.container;

import android.content.Context;

import com.winlator.core.KeyValueSet;

public final class GraphicsDrivers {
    private GraphicsDrivers() {
    }

    public static String getDefaultDriver(Context context) {
        return "turnip,zink";
    }

    public static String[] parseIdentifiers(String graphicsDriver) {
        String[] parts = (graphicsDriver != null ? graphicsDriver : "").split(",", -1);
        return new String[]{parts[0], parts.length > 1 ? parts[1] : ""};
    }

    public static KeyValueSet[] parseConfigs(String graphicsDriver, String graphicsDriverConfig) {
        return DXWrappers.parseConfigs(graphicsDriver, graphicsDriverConfig);
    }
}
