/*
 * Returns the negation of the Boolean it receives, as a suspending function.
 */
package aura.obfuscated

/** 对输入的布尔值取反。 */
private class BooleanNegator : suspend (Boolean) -> Boolean {
    override suspend fun invoke(p1: Boolean): Boolean = !p1
}
