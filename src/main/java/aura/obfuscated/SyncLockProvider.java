/*
 * Holds one static Object used as a monitor. The singleton instance and getLock both give that
 * same object, so any code that synchronizes on it runs one block at a time.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

/** 跨上下文共享的同步锁提供者。 */
@StabilityInferred(parameters = 0)
public final class SyncLockProvider {
    @NotNull
    public static final SyncLockProvider instance = new SyncLockProvider();
    @NotNull
    public static final Object lock = new Object();

    @NotNull
    public final Object getLock() {
        return lock;
    }
}
