/*
 * Root plus slash-joined relative path, navigated by resolve and parent.
 */
package aura.obfuscated

data class WinlatorLocation(
    val root: String,
    val path: String = "",
) {
    fun resolve(child: String): WinlatorLocation = copy(path = if (path.isEmpty()) child else "$path/$child")
    /**
     * Parent of a top-level child is the root; root has none.
     */
    val parent: WinlatorLocation? get() = if (path.isEmpty()) null else copy(path = path.substringBeforeLast('/', ""))
    val fullPath: String get() = "$root/$path"
}
