package aura.obfuscated

/** State of the Vulkan driver selection. **/
data class VulkanDriverState(
    val selected: GpuDriver? = null,
    val rendererValue: String = "",
    val adrenoModelValue: Int = 0,
    val pageSizeValue: Long = -1L,
    val changing: Boolean = false,
    val error: String? = null,
) {
    // Names the settings page reads.
    val selectedValue: GpuDriver? get() = selected
    val isChangingValue: Boolean get() = changing
    val errorValue: String? get() = error
}

// VulkanDriverManager's name for the same state.
typealias ConfigState = VulkanDriverState
