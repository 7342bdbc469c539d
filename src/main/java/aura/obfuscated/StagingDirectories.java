/*
 * Builds the per-session staging directory path under a base directory. It throws if the root or
 * the session entry is a symbolic link. It only builds the path and creates nothing on disk.
 */
package aura.obfuscated;

import java.io.File;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/** 按会话 ID 取下载暂存目录；路径上出现符号链接时拒绝使用。 */
public final class StagingDirectories {
    @NotNull
    public static final File sessionStagingDir(@NotNull File baseDir, int sessionId) {
        // Session ids must be positive. Zero or below throws IllegalArgumentException.
        if (sessionId <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        File root = new File(baseDir, ".aurora-staging");
        if (Files.isSymbolicLink(root.toPath())) {
            throw new IllegalStateException("下载临时目录异常");
        }
        // .aurora-staging 不是目录时改用 .aura-staging
        File stagingRoot = root.isDirectory() ? root : new File(baseDir, ".aura-staging");
        // The fallback root is checked on its own, because the first check covered only
        // .aurora-staging.
        if (Files.isSymbolicLink(stagingRoot.toPath())) {
            throw new IllegalStateException("下载临时目录异常");
        }
        // For example, session 7 gives baseDir/.aura-staging/7 when .aurora-staging is not a
        // directory.
        File dir = new File(stagingRoot, String.valueOf(sessionId));
        if (Files.isSymbolicLink(dir.toPath())) {
            throw new IllegalStateException("下载临时目录异常");
        }
        return dir;
    }
}
