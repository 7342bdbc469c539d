/*
 * Locates and verifies installed DXVK, VKD3D and Qualcomm driver components on disk, and rewrites
 * a container's DX wrapper settings. verifyComponent resolves the location through
 * getComponentFile and throws a user-facing message on any mismatch, and findQualcommDriver runs
 * that check before returning a component.
 */
package aura.obfuscated

import android.content.Context
import com.winlator.container.Container
import com.winlator.container.DXWrappers
import com.winlator.core.GeneralComponents
import com.winlator.core.KeyValueSet
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

object ComponentInstaller {
    fun getComponentFile(context: Context, component: InstalledComponent): File {
        check(component.filename.matches(Regex(""))) { "组件文件名异常" }
        val type = when (component.offer.kind) {
            DriverVendor.DXVK -> GeneralComponents.Type.DXVK
            DriverVendor.VKD3D -> GeneralComponents.Type.VKD3D
            DriverVendor.QUALCOMM -> GeneralComponents.Type.ADRENOTOOLS_DRIVER
        }
        return File(GeneralComponents.getComponentDir(type, context), component.filename)
    }

    fun verifyComponent(context: Context, component: InstalledComponent) {
        check(DriverRepository.isValidDriver(component.offer)) { "组件来源不受支持" }
        val path = getComponentFile(context, component)
        // This check runs before the size checks, so a link at the component path fails even if
        // its target would pass.
        check(!Files.isSymbolicLink(path.toPath())) { "组件文件异常" }
        if (component.offer.kind == DriverVendor.QUALCOMM) {
            // Qualcomm components are a directory, and every recorded entry must be a regular,
            // non-link file inside it with its recorded size. An empty file map fails. Other kinds
            // are a single file checked against component.size.
            check(component.files.isNotEmpty() && component.files.all { (entry, info) -> File(path, entry).let { file -> entry.matches(Regex("")) && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) && file.length() == info.size } }) { "升级后的驱动文件不完整，请在组件升级中恢复内置版本" }
        } else check(Files.isRegularFile(path.toPath(), LinkOption.NOFOLLOW_LINKS) && path.length() == component.size) { "升级后的组件文件不完整，请在组件升级中恢复内置版本" }
    }

    /**
     * Returns null only when nothing is installed, and an installed driver that fails verification
     * throws instead.
     */
    fun findQualcommDriver(context: Context): InstalledComponent? = ComponentRepository(context).snapshot.installed[DriverVendor.QUALCOMM]?.also { verifyComponent(context, it) }

    fun upgradeDxWrapperVersions(context: Context, container: Container) {
        val configs = DXWrappers.parseConfigs(container.getDXWrapper(), container.getDXWrapperConfig())
        val (dxvk, vkd3d) = configs
        dxvk.put("version", "2.7.1")
        vkd3d.put("version", "3.0.1")
        // The two configs are joined with a pipe, DXVK first, and then persisted by saveData.
        container.setDXWrapperConfig("$dxvk|$vkd3d")
        container.saveData()
    }

    /**
     * Returns a copy without the old version key, and a blank version leaves the copy with no
     * version at all.
     */
    fun KeyValueSet.withVersion(version: String) = KeyValueSet().also { config ->
        for (item in this) if (item[0] != "version") config.put(item[0], item[1])
        if (version.isNotBlank()) config.put("version", version)
    }
}
