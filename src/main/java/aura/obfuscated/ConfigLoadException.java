/*
 * Checked exception that pairs a name with its message and a required cause. The name is stored in
 * a public final field and returned unchanged by getName.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
        parameters = 0
)
public final class ConfigLoadException extends Exception {
    public static final int $stable = 8;
    @NotNull
    public final String name;

    public ConfigLoadException(@NotNull String name, @NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
        this.name = name;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }
}
