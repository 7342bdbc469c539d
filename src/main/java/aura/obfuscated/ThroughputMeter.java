/*
 * Adds up byte counts from any thread in an AtomicLong and turns them into a bytes-per-second rate
 * when sampled. The injected clock is read in milliseconds.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/** 吞吐计量器：线程安全地累加字节，采样时换算为每秒字节数。 */
@StabilityInferred(parameters = 0)
public final class ThroughputMeter {
    @NotNull
    public final Function0<Long> clock;
    @NotNull
    public final AtomicLong pendingBytes;
    public long lastSampleTime;

    public ThroughputMeter(@NotNull Function0<Long> clock) {
        this.clock = clock;
        pendingBytes = new AtomicLong();
        this.lastSampleTime = clock.invoke().longValue();
    }

    public final void record(int byteCount) {
        // Zero and negative counts are ignored.
        if (byteCount > 0) {
            pendingBytes.addAndGet(byteCount);
        }
    }

    /** 取走自上次采样以来的字节并换算为字节/秒；间隔无效时返回 0。 */
    public final long takeRate() {
        long now = clock.invoke().longValue();
        long elapsedMs = now - lastSampleTime;
        // If the clock has not advanced, this returns 0 and keeps both the pending bytes and the
        // sample time for the next call.
        if (elapsedMs <= 0L) {
            return 0L;
        }
        lastSampleTime = now;
        // For example, 50,000 bytes over 250 ms gives 50,000 × 1000 / 250 = 200,000 bytes per
        // second.
        return (long) (pendingBytes.getAndSet(0L) * 1000.0 / elapsedMs);
    }
}
