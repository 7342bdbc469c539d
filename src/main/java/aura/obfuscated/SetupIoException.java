/*
 * An IOException subtype with no added fields, messages or constructors.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.IOException;

@StabilityInferred(parameters = 0)
public final class SetupIoException extends IOException {
}
