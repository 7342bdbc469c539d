// Stand-in for JavaSteam's KeyValue tree (PICS app and package info). A missing child reads as an
// empty node, so lookups chain without null checks.
package `in`.dragonbra.javasteam.types

class KeyValue(
    val name: String? = null,
    val value: String? = null,
) {
    val children: MutableList<KeyValue> = mutableListOf()

    operator fun get(key: String): KeyValue =
        children.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: KeyValue()

    override fun toString() = "$name = ${value ?: children}"
}
