/*
 * Wraps a transport cancellation in an IOException with a fixed message, so I/O error handling
 * also catches it while the original cause is kept.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class SteamCancelledException extends IOException {
    public static final int STABILITY_BITS = 8;

    public SteamCancelledException(@NotNull Throwable cause) {
        super("Steam request was cancelled by the transport", cause);
    }
}
