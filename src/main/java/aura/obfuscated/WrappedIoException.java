/*
 * An IOException that only carries another Throwable as its cause, so any failure can be thrown
 * where an IOException is expected.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class WrappedIoException extends IOException {
    public WrappedIoException(@NotNull Throwable cause) {
        super(cause);
    }
}
