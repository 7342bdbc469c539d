/*
 * Holds optional game size, minutes and store details, each paired with a loading flag that starts
 * true.
 */
package aura.obfuscated

data class LibraryDetailInfo(
    val gameSizeBytes: Long? = null,
    val minutes: Long? = null,
    val store: SteamStoreDetails? = null,
    val sizeLoading: Boolean = true,
    val timeLoading: Boolean = true,
    val storeLoading: Boolean = true,
)
