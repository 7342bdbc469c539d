/*
 * Theme choice stored as an int. resolve gives the dark flag, and unknown ints fall back to
 * SYSTEM.
 */
package aura.obfuscated

enum class ThemeMode(val value: Int) {
    SYSTEM(-1), LIGHT(0), DARK(1);

    fun resolve(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: SYSTEM
    }
}
