/*
 * Checked exception that holds a list of SteamClientInstallation values as its errors; it passes
 * no message to Exception, so getMessage returns null.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class ValidationException extends Exception {
    @NotNull
    public final List<SteamClientInstallation> errors;

    public ValidationException(@NotNull List<SteamClientInstallation> errors) {
        super();
        this.errors = errors;
    }

    @NotNull
    public final List<SteamClientInstallation> getErrors() {
        return errors;
    }
}
