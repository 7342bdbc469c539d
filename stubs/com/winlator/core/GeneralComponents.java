// Stand-in for the engine's installable-component folders (DXVK, VKD3D, Adreno drivers).
package com.winlator.core;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Creates, when absent, and returns files/components/<lower-case type name>.
 */
public final class GeneralComponents {
    public enum Type {
        DXVK, VKD3D, ADRENOTOOLS_DRIVER
    }

    private GeneralComponents() {
    }

    public static File getComponentDir(Type type, Context context) {
        File dir = new File(context.getFilesDir(), "components/" + type.name().toLowerCase(Locale.ROOT));
        dir.mkdirs();
        return dir;
    }
}
