/*
 * Describes a controller; summarize joins vendor, product and descriptor, using the name when the
 * descriptor is blank.
 */
package aura.obfuscated

data class ControllerDeviceInfo(
    val id: Int,
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val descriptor: String,
) {
    fun summarize(): String = "$vendorId:${productId}:${descriptor.ifBlank { name }}"
}
