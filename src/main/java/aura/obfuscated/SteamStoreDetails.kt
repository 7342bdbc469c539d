package aura.obfuscated

/** Steam store details of a game. **/
data class SteamStoreDetails(
    val description: String = "",
    val minimumRequirements: String = "",
    val requiredSpace: String? = null,
    val name: String = "",
    val wallpapers: List<String> = emptyList(),
)
