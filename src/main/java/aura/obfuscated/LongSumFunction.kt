/*
 * Adds two longs, and overflow wraps as Kotlin Long arithmetic does.
 */
package aura.obfuscated

class LongSumFunction {
    /** 求取两个长整型数值之和，并以新的数值形式返回。 */
    suspend fun sumSuspend(first: Long, second: Long): Long = first + second
}
