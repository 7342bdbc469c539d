// Stand-in for the engine's rootfs (the Linux image holding wine). Here it is a folder under the
// app's files with only opt/wine/bin/wine, a tiny shell script that answers "wine --version".
package com.winlator.xenvironment;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class RootFS {
    static final String WINE_SCRIPT = "#!/bin/sh\n"
            + "# Stand-in wine: answers --version only.\n"
            + "if [ \"$1\" = \"--version\" ]; then echo \"wine-11.0 (stand-in)\"; exit 0; fi\n"
            + "echo \"stand-in wine runs no programs\" >&2\n"
            + "exit 1\n";

    private final File rootDir;

    private RootFS(File rootDir) {
        this.rootDir = rootDir;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getWineBinary() {
        return new File(rootDir, "opt/wine/bin/wine");
    }

    /** The rootfs under the app's files; its wine script is written on first use. */
    public static synchronized RootFS find(Context context) {
        RootFS rootFS = new RootFS(new File(context.getApplicationContext().getFilesDir(), "imagefs"));
        File wine = rootFS.getWineBinary();
        if (!wine.isFile()) {
            wine.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(wine)) {
                out.write(WINE_SCRIPT.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        wine.setExecutable(true, false);
        return rootFS;
    }
}
