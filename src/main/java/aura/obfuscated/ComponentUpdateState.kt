/*
 * Holds update-screen state: the component snapshot, check and install flags, install progress,
 * and error or result text.
 */
package aura.obfuscated

data class ComponentUpdateState(
    val snapshot: ComponentSnapshot = ComponentSnapshot(),
    val checking: Boolean = false,
    val installing: ComponentOffer? = null,
    val progress: Float = 0f,
    val error: String? = null,
    val result: String? = null,
) {
    /**
     * Recomputed on every read: keeps valid offers newer than the installed version of their kind,
     * or that kind's default version.
     */
    val matchingComponents: List<ComponentOffer>
        get() = snapshot.offers.filter { offer: ComponentOffer ->
            DriverRepository.isValidDriver(offer) &&
                 DriverRepository.isNewerVersion(
                    offer.version,
                    snapshot.installed[offer.kind]?.offer?.version ?: offer.kind.defaultVersion,
                )
        }
}
