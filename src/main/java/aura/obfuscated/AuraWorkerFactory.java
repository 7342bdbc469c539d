/*
 * Supplies WorkManager with this app's workers. findWorkerType maps the requested class name to a
 * ComponentTask, and the switch builds the download or component-check worker from the caller's
 * context and parameters.
 */
package aura.obfuscated;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import dev.aura.console.runtime.updates.ComponentCheckWorker;
import dev.aura.console.steam.GameDownloadWorker;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class AuraWorkerFactory extends WorkerFactory {
    public static final int STABILITY_BITS = 8;

    // Unknown worker names return null so the default factory handles them.
    @Nullable
    public ListenableWorker createWorker(@NotNull Context appContext, @NotNull String workerClassName, @NotNull WorkerParameters workerParameters) {
        ComponentTask workerType = WorkerTypeLookupKt.findWorkerType(workerClassName);
        if (workerType != null) {
            switch (workerType) {
                case DOWNLOAD:
                    return new GameDownloadWorker(appContext, workerParameters);
                case COMPONENT_CHECK:
                    return new ComponentCheckWorker(appContext, workerParameters);
                // A ComponentTask value other than the two handled here throws instead of
                // returning null, so it is never treated like an unknown worker name.
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        return null;
    }
}
