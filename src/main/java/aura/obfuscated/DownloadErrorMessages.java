/*
 * Turns an IOException from a setup download into a localized string from the app resources.
 * Failures that are not ClientSetupException get a generic download message. HTTP failures get a
 * message formatted with the status code. Every other reason maps to its own fixed string. Callers
 * use it through the single INSTANCE.
 */
package aura.obfuscated;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;

import dev.aura.console.R;

import java.io.IOException;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

/**
 * Converts a structured setup download failure into a localized message.
 */
@StabilityInferred(parameters = 1)
public final class DownloadErrorMessages {
    @NotNull
    public static final DownloadErrorMessages INSTANCE;

    @NotNull
    public final String errorMessage(@NotNull Context context, @NotNull IOException failure) {
        int messageRes;
        String text;

        if (!(failure instanceof ClientSetupException)) {
            messageRes = R.string.aura_ubisoft_download_failed;
        } else if (((ClientSetupException)failure).getReason() == NetworkErrorKind.HTTP) {
            messageRes = R.string.aura_ubisoft_download_http;
            Object[] args = new Object[1];
            Integer code = ((ClientSetupException)failure).getCode();
            // When the exception carries no code, 0 is passed, so the format argument is never
            // absent.
            args[0] = code != null ? code.intValue() : 0;

            String formatted = context.getString(messageRes, args);
            return formatted;
        } else {
            int reasonRes;
            switch (((ClientSetupException)failure).getReason()) {
                case DNS -> reasonRes = R.string.aura_ubisoft_download_dns;
                case TLS -> reasonRes = R.string.aura_ubisoft_download_tls;
                case TIMEOUT -> reasonRes = R.string.aura_ubisoft_download_timeout;
                case CONNECTION -> reasonRes = R.string.aura_ubisoft_download_connection;
                case REDIRECT -> reasonRes = R.string.aura_ubisoft_download_redirect;
                case INCOMPLETE -> reasonRes = R.string.aura_ubisoft_download_incomplete;
                case SIZE_LIMIT -> reasonRes = R.string.aura_ubisoft_download_size;
                case STORAGE -> reasonRes = R.string.aura_ubisoft_download_storage;
                // A file read failure reuses the import-failed message rather than a
                // download-specific one.
                case FILE_READ -> reasonRes = R.string.aura_ubisoft_import_failed;
                // HTTP returned earlier, so this branch only completes the switch over every
                // reason. Any value not listed throws.
                case HTTP -> throw new IllegalStateException("Handled above");
                default -> throw new NoWhenBranchMatchedException();
            }

            messageRes = reasonRes;
        }
        text = context.getString(messageRes);
        return text;
    }

    static {
        DownloadErrorMessages instance = new DownloadErrorMessages();
        INSTANCE = instance;
    }
}
