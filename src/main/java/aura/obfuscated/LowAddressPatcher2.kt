/*
 * Applies or restores a fixed set of byte edits on one specific executable and reports the result
 * as a status line. isTargetExe compares only the file name, ignoring case, after turning
 * backslashes into slashes. For any other file, describePatch returns null, or throws if the
 * option is enabled. For the target, LowAddressPatcher checks the expected hashes and size, and
 * its state string selects the pool size.
 */
package aura.obfuscated

import java.io.File

object LowAddressPatcher2 {
    const val ORIGINAL_HASH =
        "0e1c90063627f8f01e83fa0be94f70d1d75e1af02572f0eef8d3b4bc5e4f5ae1"
    const val PATCHED_HASH =
        "ae4f27a7b414fc620491eb8932167f88d1c88502c1c6108e40fea065bcd8814c"

    private val patchSpec = LowAddressPatcher(
        originalHash = ORIGINAL_HASH,
        patchedHash = PATCHED_HASH,
        expectedSize = 223530184L,
        patches = listOf(
            LowVaByteEdit(0x0abd64afL, 0x00000040, 0x00000010),
            LowVaByteEdit(0x0abd64ccL, 0x000000c0, 0x00000030),
            LowVaByteEdit(0x0abd64edL, 0x00000040, 0x00000010),
            LowVaByteEdit(0x0abd6514L, 0x00000040, 0x00000010)
        )
    )

    fun isTargetExe(executable: String): Boolean =
        executable.replace('\\', '/').substringAfterLast('/')
            .equals("SouthPark_TFBW.exe", ignoreCase = true)

    fun describePatch(
        exe: File,
        enabled: Boolean,
        cancellationProbe: () -> Unit
    ): String? {
        if (!isTargetExe(exe.name)) {
            check(!enabled) {
                "低地址分配兼容仅适用于 SouthPark_TFBW.exe，请关闭此游戏的兼容选项。"
            }
            return null
        }
        val state = patchSpec.applyOrRestore(exe, enabled, cancellationProbe)
        // States other than these four report the pool as UNCHANGED.
        val poolGib = when (state) {
            "ORIGINAL", "RESTORED" -> "256"
            "APPLIED", "ALREADY_APPLIED" -> "64"
            else -> "UNCHANGED"
        }
        return "SOUTHPARK_LOW_VA_V1 state=$state; " +
            "pool_gib=$poolGib; experimental=true; game_ready=UNCONFIRMED"
    }
}
