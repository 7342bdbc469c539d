/*
 * Groups eight float axis values for two sticks, two triggers and a hat, each defaulting to zero.
 */
package aura.obfuscated

data class PadAxes(
    val leftX: Float = 0f,
    val leftY: Float = 0f,
    val rightX: Float = 0f,
    val rightY: Float = 0f,
    val leftTrigger: Float = 0f,
    val rightTrigger: Float = 0f,
    val hatX: Float = 0f,
    val hatY: Float = 0f,
)
