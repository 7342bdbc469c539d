// Stand-in for the engine's guest-process probe: runs a command with the given environment and
// reports "status=<exit code>; output=<first line>".
package com.winlator.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs the command with env added to the inherited environment and stderr merged, kills it after
 * timeoutMillis, and returns only the first output line; any exception becomes status=error.
 */
public final class RuntimeProcessProbe {
    private RuntimeProcessProbe() {
    }

    public static String run(String[] command, EnvVars env, File workDir, long timeoutMillis) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
            builder.environment().putAll(env.asMap());
            Process process = builder.start();
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return "status=timeout; output=";
            }
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                line = reader.readLine();
            }
            return "status=" + process.exitValue() + "; output=" + (line != null ? line.trim() : "");
        } catch (Exception e) {
            return "status=error; output=" + e;
        }
    }
}
