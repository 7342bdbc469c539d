/*
 * An IOException with a fixed message, so any handler that catches IOException also catches this
 * failure.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.IOException;

/** 客户端安装包校验失败。 */
@StabilityInferred(parameters = 0)
public final class ClientInstallerVerificationException extends IOException {
    public ClientInstallerVerificationException() {
        super("Client installer verification failed");
    }
}
