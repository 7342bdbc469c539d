/*
 * Holds one listed file entry: its location, name, directory flag, size, modified value, and
 * access and link flags, which default to accessible and not a link.
 */
package aura.obfuscated

data class WinlatorEntry(
    val location: WinlatorLocation,
    val name: String,
    val directory: Boolean,
    val size: Long,
    val modified: Long,
    val accessible: Boolean = true,
    val link: Boolean = false,
) {
    /**
     * Each getter below returns one constructor field unchanged under another name; isDirectory
     * and isDirectory2 both return directory.
     */
    val isDirectory: Boolean get() = directory
    val name2: String get() = name
    val location2: WinlatorLocation get() = location
    val isDirectory2: Boolean get() = directory
    val isAccessible2: Boolean get() = accessible
    val sizeBytes: Long get() = size
    val lastModified: Long get() = modified
    val isSymlink: Boolean get() = link
}
