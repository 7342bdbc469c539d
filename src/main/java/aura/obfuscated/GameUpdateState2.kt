/*
 * Groups a ChunkCache, a RateLimiter, a DiskQuota built on that same limiter, and a Mutex;
 * setGameRunning passes one flag to the first two.
 */
package aura.obfuscated

import dev.aura.console.steam.ChunkCache
import kotlinx.coroutines.sync.Mutex

class GameUpdateState2() {
    fun setGameRunning(value: Boolean) {
        steamSession.setDraining(value)
        settings.setEnabled(value)
    }
        val steamSession = ChunkCache()
        val settings = RateLimiter()
        val updater = DiskQuota(settings)
        val lock = Mutex()
}
