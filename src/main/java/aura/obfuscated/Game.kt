package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName pins the serialized type name, so renaming or moving this class keeps stored data
 * readable.
 */
/** Library entries are games. */
typealias GameItem = Game

@Serializable
@SerialName("dev.aura.console.data.Game")
data class Game(
    val id: Int,
    val name: String,
    val owned: Boolean = true,
    val executable: String = "",
    val launchArguments: String = "",
    val description: String = "属于你的下一场冒险。",
    val steamAppId: Int? = null,
    val localInstaller: Boolean = false
) {
    // Falls back to the game's own id when no explicit Steam app id is set.
    fun resolveSteamAppId(): Int? = steamAppId ?: id.takeUnless { IdUtils.isOversized(it) }

    /**
     * True exactly when resolveSteamAppId cannot fall back to id.
     */
    val isInvalidId: Boolean
        get() = id.let { IdUtils.isOversized(it) }

    // Local games use ids from the local range; an installer entry runs its stored executable.
    val isLocal: Boolean get() = isInvalidId
    val executablePath: String get() = executable
    val usesStoredExecutable: Boolean get() = localInstaller

    /**
     * These URLs are empty, never null, when no Steam app id resolves.
     */
    val libraryPortraitUrl: String
        get() = resolveSteamAppId()?.let { "https://cdn.akamai.steamstatic.com/steam/apps/$it/library_600x900.jpg" }.orEmpty()

    val capsuleImageUrl: String
        get() = resolveSteamAppId()?.let { "https://cdn.akamai.steamstatic.com/steam/apps/$it/capsule_616x353.jpg" }.orEmpty()

    val heroImageUrl: String
        get() = resolveSteamAppId()?.let { "https://cdn.akamai.steamstatic.com/steam/apps/$it/library_hero.jpg" }.orEmpty()

    val headerImageUrl: String
        get() = resolveSteamAppId()?.let { "https://cdn.akamai.steamstatic.com/steam/apps/$it/header.jpg" }.orEmpty()
}
