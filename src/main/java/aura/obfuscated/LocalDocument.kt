package aura.obfuscated

/**
 * As a data class, equality compares path, uri and size together.
 */
data class LocalDocument(
    val path: String,
    val uri: String,
    val size: Long
) {
    // Names the archive code reads the fields by.
    val pathString: String get() = path
    val uri2: String get() = uri
    val size2: Long get() = size
}

/** Archive listings and import candidates carry the same path, uri and size. */
typealias FileEntry = LocalDocument
