/*
 * Builds user-facing error strings from string resources for dependency verification, install and
 * download failures, mostly using the dependency kind's label. One kind gets its own install and
 * download wording. For other kinds, download failures pick a detail string from the network
 * error's reason. formatRetryMessage puts a retry-count line above a given message.
 */
package aura.obfuscated;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;

import dev.aura.console.R;
import dev.aura.console.runtime.DependencyKind;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class ErrorMessages {
    public static int $stable;

    @NotNull
    public static final ErrorMessages INSTANCE;

    static {
        ErrorMessages iNSTANCE = new ErrorMessages();
        INSTANCE = iNSTANCE;
    }

    @NotNull
    public final String verificationFailedMessage(@NotNull Context context, @NotNull DependencyKind kind) {
        return context.getString(R.string.aura_dependency_verification_failed, new Object[]{kind.getLabel()});
    }

    @NotNull
    public final String installFailedMessage(@NotNull Context context, @NotNull DependencyKind kind) {
        // One kind gets a generic install message without its label; every other kind gets the
        // runtime install message formatted with its label.
        return kind == DependencyKind.UBISOFT_CONNECT ? context.getString(R.string.aura_dependency_install_failed) : context.getString(R.string.aura_runtime_install_failed, new Object[]{kind.getLabel()});
    }

    @NotNull
    public final String downloadFailedMessage(@NotNull Context context, @NotNull DependencyKind kind, @NotNull IOException error) {
        if (kind == DependencyKind.UBISOFT_CONNECT) {
            // For this kind the whole text comes from DownloadErrorMessages, without the label
            // prefix added further down.
            return DownloadErrorMessages.INSTANCE.errorMessage(context, error);
        }
        // Only a ClientSetupException carries a reason; any other IOException falls through to the
        // generic download message.
        ClientSetupException exception = error instanceof ClientSetupException ? (ClientSetupException) error : null;
        NetworkErrorKind reason = exception == null ? null : exception.getReason();
        String detail;
        if (reason == null) {
            detail = context.getString(R.string.aura_runtime_download_failed);
        } else {
            switch (reason) {
                case STORAGE:
                    detail = context.getString(R.string.aura_ubisoft_download_storage);
                    break;
                case HTTP:
                    // A missing HTTP code is shown as 0.
                    detail = context.getString(R.string.aura_ubisoft_download_http, new Object[]{Integer.valueOf(((ClientSetupException) error).getCode() == null ? 0 : ((ClientSetupException) error).getCode().intValue())});
                    break;
                case INCOMPLETE:
                    detail = context.getString(R.string.aura_ubisoft_download_incomplete);
                    break;
                default:
                    detail = context.getString(R.string.aura_runtime_download_failed);
                    break;
            }
        }
        // The result always has the form "label: detail". For example, a kind labelled X with no
        // reason gives "X: " followed by the generic download text.
        return kind.getLabel() + ": " + detail;
    }

    @NotNull
    public final String formatRetryMessage(@NotNull Context context, @NotNull String message) {
        // The quantity and the format argument are both 3, so the plural form for three is chosen
        // and the number 3 is shown, with the message on the next line.
        return context.getResources().getQuantityString(R.plurals.aura_dependency_retries_failed, 3, new Object[]{3}) + "\n" + message;
    }
}
