package aura.obfuscated

/** State of the Vulkan driver selection. **/
data class VulkanDriverState(
    val selected: GpuDriver? = null,
    val renderer: String = "",
    val adrenoModel: Int = 0,
    val pageSize: Long = -1L,
    val changing: Boolean = false,
    val error: String? = null,
)
