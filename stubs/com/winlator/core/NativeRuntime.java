// Stand-in for the engine's native runtime (loader libraries and their links). Configuring finds
// the rootfs; repairing and verifying only check that its wine binary is present.
package com.winlator.core;

import android.content.Context;

import com.winlator.xenvironment.RootFS;

import java.io.File;

public final class NativeRuntime {
    private static File wine;

    private NativeRuntime() {
    }

    public static synchronized void configure(Context context) {
        wine = RootFS.find(context).getWineBinary();
    }

    public static synchronized void repairInstalledLinks() {
        if (wine != null && !wine.canExecute()) wine.setExecutable(true, false);
    }

    public static synchronized void verifyInstalledFiles() {
        if (wine == null) throw new IllegalStateException("Native runtime not configured");
        if (!wine.isFile()) throw new IllegalStateException("Missing " + wine);
    }
}
