/*
 * Unchecked IllegalStateException subclass that takes only a message and carries no cause.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
        parameters = 0
)
public final class ConsoleStateException2 extends IllegalStateException {
    public static final int $stable = 8;

    public ConsoleStateException2(@NotNull String message) {
        super(message);
    }
}
