/*
 * Supplies the elapsed-since-boot clock in milliseconds as a no-argument function.
 */
package aura.obfuscated

import android.os.SystemClock

internal object ElapsedRealtimeRef : () -> Long { override fun invoke() = SystemClock.elapsedRealtime() }
