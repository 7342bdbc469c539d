package aura.obfuscated

import dev.aura.console.steam.ChunkCache
import kotlinx.coroutines.sync.Mutex

class GameUpdateState2() {
    fun setOffline(value: Boolean) {
        steamSession.setDraining(value)
        settings.enabled = value
    }
        val steamSession = ChunkCache()
        val settings = LaunchRepository()
        val updater = StateUpdater(settings)
        val lock = Mutex()
}
