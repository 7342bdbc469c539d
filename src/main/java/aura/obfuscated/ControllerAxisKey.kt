package aura.obfuscated

/**
 * Data class equality covers all four fields, so repeat and canceled distinguish otherwise equal
 * keys.
 */
data class ControllerAxisKey(val code: Int, val down: Boolean, val repeat: Int = 0, val canceled: Boolean = false)
