/*
 * Single shared function object that ignores its argument and always returns null.
 */
package aura.obfuscated

internal object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
