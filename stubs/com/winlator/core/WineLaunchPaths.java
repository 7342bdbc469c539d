// Stand-in for the engine's path mapping between host files and wine drives: C: is the
// container's .wine/drive_c, other letters come from the container's drives, Z: is the host root.
package com.winlator.core;

import com.winlator.container.Container;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class WineLaunchPaths {
    private WineLaunchPaths() {
    }

    public static String toDosPath(String unixPath, File rootDir, Iterable<Container.Drive> drives) {
        String path = canonical(new File(unixPath));
        List<Container.Drive> all = new ArrayList<>();
        all.add(new Container.Drive("C", new File(rootDir, ".wine/drive_c").getPath()));
        for (Container.Drive drive : drives) all.add(drive);
        for (Container.Drive drive : all) {
            String base = canonical(new File(drive.path));
            if (path.equals(base) || path.startsWith(base + "/")) {
                return drive.letter + ":" + toBackslashes(path.substring(base.length()), true);
            }
        }
        return "Z:" + toBackslashes(path, true);
    }

    /** The wine start line for an executable: its quoted DOS path and the arguments. */
    public static String startArguments(String execPath, File rootDir, Iterable<Container.Drive> drives, String args) {
        String line = "\"" + toDosPath(execPath, rootDir, drives) + "\"";
        return args == null || args.trim().isEmpty() ? line : line + " " + args.trim();
    }

    /** The drives with D: pointing at gameDir; the same list when it already does. */
    public static List<Container.Drive> withGameDirectory(List<Container.Drive> drives, File gameDir) {
        String path = canonical(gameDir);
        List<Container.Drive> aligned = new ArrayList<>();
        boolean changed = true;
        for (Container.Drive drive : drives) {
            if (drive.letter.equalsIgnoreCase("D")) {
                if (canonical(new File(drive.path)).equals(path)) changed = false;
                continue;
            }
            aligned.add(drive);
        }
        if (!changed) return drives;
        aligned.add(new Container.Drive("D", path));
        return aligned;
    }

    private static String toBackslashes(String path, boolean leading) {
        String dos = path.replace('/', '\\');
        return leading && !dos.startsWith("\\") ? "\\" + dos : dos;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
