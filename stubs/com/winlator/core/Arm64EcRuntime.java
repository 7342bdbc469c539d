// Stand-in for the engine's ARM64EC runtime (the emulator libraries wine loads). Install and
// verify use the rootfs; normalize makes sure a container's prefix folders exist; environment
// gives the variables wine starts with.
package com.winlator.core;

import android.content.Context;

import com.winlator.container.Container;
import com.winlator.xenvironment.RootFS;

import java.io.File;

public final class Arm64EcRuntime {
    private Arm64EcRuntime() {
    }

    public static void install(Context context) {
        RootFS.find(context);
    }

    public static void verify(Context context) {
        File wine = RootFS.find(context).getWineBinary();
        if (!wine.canExecute()) throw new IllegalStateException("ARM64EC wine is not executable: " + wine);
    }

    public static void normalize(Container container) {
        new File(container.getRootDir(), ".wine/drive_c/windows/system32").mkdirs();
        container.getUserDir().mkdirs();
    }

    public static EnvVars environment(Context context, EnvVars env) {
        File rootDir = RootFS.find(context).getRootDir();
        env.put("PATH", new File(rootDir, "opt/wine/bin").getPath() + ":/usr/bin:/bin");
        env.put("WINEDEBUG", "-all");
        return env;
    }
}
