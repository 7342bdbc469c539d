package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Thrown when the Steam approval deadline has been reached.
 */
@StabilityInferred(parameters = 0)
public final class SteamApprovalTimeoutException extends Exception {
    /**
     * A checked exception with a fixed message, so callers must catch or declare it.
     */
    public SteamApprovalTimeoutException() {
        super("Steam approval deadline reached");
    }
}
