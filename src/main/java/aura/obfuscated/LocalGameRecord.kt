package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.data.LocalGameRecord")
data class LocalGameRecord(
    val id: Int,
    val name: String,
    val source: String,
    val executable: String,
    val steamAppId: Int? = null,
    val installer: Boolean = false,
    override val containerId: Int? = null,
    val prefixExecutable: Boolean = false,
    val playedSeconds: Long = 0
) : GameRepository.LocalInstall {
    // Ready once an installer has put the game into the local container, where its executable then lives;
    // a plain imported game is not.
    override val isReady: Boolean get() = prefixExecutable
    override val isContainerInstall: Boolean get() = prefixExecutable
    override val executablePath: String get() = executable

    /**
     * Only id, name, executable, Steam app id and installer flag carry over; source, container,
     * prefix flag and play time are dropped.
     */
    fun toGameEntry() = GameItem(id, name, executable = executable, description = "", steamAppId = steamAppId, localInstaller = installer)
}
