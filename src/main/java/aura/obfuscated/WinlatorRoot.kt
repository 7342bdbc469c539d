package aura.obfuscated

import java.io.File

/**
 * Pairs a directory with its id, ComponentSource kind and container.
 */
data class WinlatorRoot(
    val id: String,
    val directory: File,
    val kind: ComponentSource,
    val container: String = "",
) {
    /**
     * Container roots show the container's name.
     */
    val name: String get() = container
}
