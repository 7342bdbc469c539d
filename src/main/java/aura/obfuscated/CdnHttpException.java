/*
 * IOException that keeps the HTTP status code of a failed CDN response and puts it in the message,
 * so 404 gives "CDN HTTP 404".
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.IOException;

@StabilityInferred(parameters = 0)
public final class CdnHttpException extends IOException {
    public final int statusCode;

    public CdnHttpException(int statusCode) {
        super("CDN HTTP " + statusCode);
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return statusCode;
    }
}
