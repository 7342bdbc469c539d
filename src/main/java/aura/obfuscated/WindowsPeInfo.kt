/*
 * Holds an architecture, a DLL flag, a set of import strings and a managed flag, with a hand-built
 * toString.
 */
package aura.obfuscated

data class WindowsPeInfo(
    val architecture: CpuArch,
    val isDll: Boolean,
    val imports: Set<String>,
    val isManaged: Boolean = false,
) {
    override fun toString(): String =
        "WindowsPeInfo(architecture=" + architecture + "" + isDll + ", imports=" + imports + "" + isManaged + ")"
}
