// Stand-in for the engine's GPU query (EGL/Vulkan). It reports the GPU named by the system
// property "aura.gpu.renderer", else a default Adreno renderer string.
package com.winlator.core;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GPUHelper {
    public static final String RENDERER_PROPERTY = "aura.gpu.renderer";

    private GPUHelper() {
    }

    public static String glGetRenderer(Context context) {
        return System.getProperty(RENDERER_PROPERTY, "Adreno (TM) 730");
    }

    /** The Adreno model number in the renderer name, e.g. 730, or 0 for other GPUs. */
    public static int getAdrenoModelId(Context context) {
        Matcher matcher = Pattern.compile("Adreno[^0-9]*([0-9]{3,4})").matcher(glGetRenderer(context));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
