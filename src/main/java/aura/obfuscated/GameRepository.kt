package aura.obfuscated

import java.io.File

/**
 * What RuntimeController needs to know about installed games: where a game's files are, whether
 * it is installed or waiting for an update, and the local games' install records.
 */
interface GameRepository {
    val localLibrary: LocalLibrary

    fun gameDirectory(gameId: Int): File

    fun isInstalled(gameId: Int): Boolean

    fun isUpdatePending(gameId: Int): Boolean

    interface LocalLibrary {
        // Re-reads the install records from disk.
        suspend fun refresh()

        fun find(gameId: Int): LocalInstall?
    }

    /**
     * A local game's install record. A container install lives inside its container, and its
     * executable path is relative to the container root.
     */
    interface LocalInstall {
        val isReady: Boolean
        val isContainerInstall: Boolean
        val containerId: Int?
        val executablePath: String
    }
}
