package aura.obfuscated

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Driver updates: which release of the feed is offered, the asset's pinned hash, and what a driver zip must hold. */
class DriverReleaseRulesTest {
    private val github = File(System.getProperty("aura.web.stand-in"), "files/github.com")
    private val feed = File(github, "example-maintainer/Adreno-Tools-Drivers/releases.atom").readText()

    @Test
    fun newestNewerA7xxReleaseIsOfferedOnlyOnAdreno7xxWith4kPages() {
        assertEquals("v864.2_a7xx" to "864.2", DriverRepository.findLatestA7xxTag(feed, "863.1", 730, 4096))
        assertNull(DriverRepository.findLatestA7xxTag(feed, "864.2", 730, 4096))
        assertNull(DriverRepository.findLatestA7xxTag(feed, "863.1", 650, 4096))
        assertNull(DriverRepository.findLatestA7xxTag(feed, "863.1", 730, 16384))
        assertTrue(DriverRepository.isNewerVersion("864.10", "864.9"))
        assertFalse(DriverRepository.isNewerVersion("864.2-beta", "863.1"))
    }

    @Test
    fun releasePageGivesTheAssetWithItsSha256() {
        val page = File(github, "example-maintainer/Adreno-Tools-Drivers/releases/expanded_assets/v24.1.0_a7xx").readText()
        val offer = DriverRepository.parseReleaseDriver("v24.1.0_a7xx", "24.1.0", page)
        assertEquals("https://github.com/example-driver-author/Adreno-Tools-Drivers/releases/download/v24.1.0_a7xx24.1.0.zip", offer.url)
        assertEquals("f8d32bde4495afd49931354b50e13832d550a5e14d5d734dfd75ebf12946612e", offer.sha256)
        assertTrue(DriverRepository.isValidDriver(offer))
        assertFalse(DriverRepository.isValidDriver(offer.copy(url = offer.url.replace("example-driver-author", "someone-else"))))
        assertFalse(DriverRepository.isValidDriver(offer.copy(sha256 = null)))
        // A page without a hash for the asset is refused.
        assertThrows(IllegalStateException::class.java) { DriverRepository.parseReleaseDriver("v24.1.0_a7xx", "24.1.0", page.replace(Regex("sha256:[0-9a-f]+"), "")) }
    }

    @Test
    fun driverZipMustMatchItsTagAndHoldArm64Libraries() {
        val archive = File(github, "example-driver-author/Adreno-Tools-Drivers/releases/download/v24.1.0_a7xx24.1.0.zip")
        val files = DriverPackages.extractDriverPackage(archive, Files.createTempDirectory("driver").toFile(), "24.1.0", 35)
        assertEquals(setOf("meta.json", "vulkan.adreno.so"), files.keys)
        assertEquals("驱动版本与发布信息不一致", assertThrows(IllegalStateException::class.java) {
            DriverPackages.extractDriverPackage(archive, Files.createTempDirectory("driver").toFile(), "24.2.0", 35)
        }.message)
        assertEquals("驱动需要更新的 Android 系统", assertThrows(IllegalStateException::class.java) {
            DriverPackages.extractDriverPackage(archive, Files.createTempDirectory("driver").toFile(), "24.1.0", 27)
        }.message)
        // A library that is not a 64-bit ARM ELF is refused.
        val x86 = File.createTempFile("driver", ".zip")
        ZipOutputStream(x86.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("meta.json"))
            zip.write("""{"schemaVersion": 1, "vendor": "Qualcomm", "name": "v24.1.0", "minApi": 28, "libraryName": "vulkan.adreno.so"}""".toByteArray())
            zip.putNextEntry(ZipEntry("vulkan.adreno.so"))
            zip.write(byteArrayOf(127, 69, 76, 70, 2, 1, 1) + ByteArray(11) + byteArrayOf(62, 0) + ByteArray(12))
        }
        assertEquals("驱动不是 ARM64 ELF", assertThrows(IllegalStateException::class.java) {
            DriverPackages.extractDriverPackage(x86, Files.createTempDirectory("driver").toFile(), "24.1.0", 35)
        }.message)
    }
}
