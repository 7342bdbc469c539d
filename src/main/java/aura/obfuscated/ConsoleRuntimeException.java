/*
 * Unchecked exception pairing an integer error code with the DependencyKind it concerns; it
 * carries no message, so callers must read getErrorCode and getConsoleRuntime to describe the
 * failure.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import dev.aura.console.runtime.DependencyKind;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class ConsoleRuntimeException extends IllegalStateException {
    public static final int STABILITY_PARAMS = 8;
    public final int errorCode;
    @NotNull
    public final DependencyKind consoleRuntime;

    public ConsoleRuntimeException(int errorCode, @NotNull DependencyKind consoleRuntime) {
        super();
        // getClass forces a NullPointerException for a null kind before any field is assigned.
        consoleRuntime.getClass();
        this.errorCode = errorCode;
        this.consoleRuntime = consoleRuntime;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    @NotNull
    public final DependencyKind getConsoleRuntime() {
        return this.consoleRuntime;
    }

}
