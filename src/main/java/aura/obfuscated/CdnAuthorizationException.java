/*
 * Checked exception carrying the EResult of a failed CDN authorization; the message is "CDN
 * authorization " followed by the result's enum constant name, and the result stays readable
 * through getResult.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import in.dragonbra.javasteam.enums.EResult;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class CdnAuthorizationException extends Exception {
    public static final int STABILITY_PARAMS = 8;
    @NotNull
    public final EResult result;

    public CdnAuthorizationException(@NotNull EResult result) {
        super("CDN authorization " + result.name());
        result.getClass();
        this.result = result;
    }

    @NotNull
    public final EResult getResult() {
        return this.result;
    }

}
