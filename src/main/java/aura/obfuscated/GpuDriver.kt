/*
 * Lists the selectable Vulkan GPU drivers; packaged entries also carry an asset name, tag and
 * SHA-256 digest. incompatibilityReason checks an entry against the device's Adreno model and page
 * size, and fromId maps a stored id back to an entry.
 */
package aura.obfuscated

enum class GpuDriver(
    val id: String,
    val title: String,
    val description: String,
    val assetName: String? = null,
    val assetTag: String? = null,
    val sha256: String? = null,
) {
    TURNIP(
        "turnip", "Turnip", "内置 Mesa 驱动，适用于 Adreno GPU",
    ),
    TURNIP_R8(
        "turnip-26-r8", "Turnip 26.0 R8", "Adreno 6xx / 7xx · 开发版对照测试",
        assetName = "Aura-Turnip-26-R8", assetTag = "turnip-26-r8",
        sha256 = "e634db0f929e2205e95511c769071817d0390180ec72c8e690bc76375e813715",
    ),
    TURNIP_PROFILED(
        "turnip-25-profiled", "Turnip 25.3 PROFILED", "实验性自动调优 · 不支持 Adreno 710 / 720",
        assetName = "Aura-Turnip-25-PROFILED", assetTag = "turnip-25-profiled",
        sha256 = "f23046e306d433f959823c2547218e33476444f511ec96c1f5aeb5ca04314edc",
    ),
    QUALCOMM(
        "qualcomm-v863.1", "高通 Adreno v863.1", "内置高通驱动 · 社区提取适配 · Adreno 6xx / 7xx",
        assetName = "Aurora_Qualcomm_v863_1", assetTag = "qualcomm-v863.1-a7xx",
        sha256 = "60a47c3c82c852a6beea3e0b039cca9957539fff31858ee9c798c923fce372dd",
    ),
    SYSTEM("system", "手机自带 Vulkan 驱动", "使用随手机系统更新的驱动");

    /**
     * Branches are tried in order and the first match wins, so packaged entries report the Adreno
     * range before page size. A null result means compatible, and SYSTEM always gets null.
     */
    fun incompatibilityReason(adrenoModel: Int, pageSize: Long): String? = when {
        this == TURNIP && adrenoModel <= 0 -> "需要 Adreno GPU"
        assetName != null && adrenoModel !in 600..799 -> "此内置包仅面向 Adreno 6xx / 7xx"
        this == QUALCOMM && pageSize != 4096L -> "此内置包需要 4 KB 内存页面"
        assetName != null && pageSize != 4096L -> "此调试驱动暂仅开放 4 KB 页面设备"
        // Reached only after the range and page checks pass, e.g. TURNIP_PROFILED on Adreno 710
        // with 4096-byte pages.
        this == TURNIP_PROFILED && adrenoModel in setOf(710, 720) -> "此实验驱动不支持 Adreno 710 / 720"
        else -> null
    }

    companion object {
        const val qualcommLibraryName = "Aurora_Qualcomm_v863_1"
        /**
         * Returns null for a null or unknown id.
         */
        fun fromId(id: String?): GpuDriver? = entries.firstOrNull { it.id == id }
    }
}
