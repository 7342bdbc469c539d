package aura.obfuscated

import android.system.OsConstants
import androidx.compose.runtime.currentComposer
import com.winlator.container.ContainerManager
import dev.aura.console.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowOs

/** The Vulkan driver page; a driver is picked and used at launch, one this GPU can't take is refused with its reason. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class VulkanDriverSettingsTest {
    @Test
    fun pickADriverAndSeeTheUnsupportedOneRefused() {
        // An ARM64 phone with an Adreno 710 and 4 KB pages.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
        System.setProperty("aura.gpu.renderer", "Adreno (TM) 710")
        val page = SettingsScreen { VulkanDriverSettingsKt.VulkanDriverSettingsPage(it, {}, currentComposer, 0) }
        val drivers = page.viewModel.app.wineController.containerHelper
        // The runtime's start reads the GPU and the page size.
        page.await { drivers.state.value.adrenoModelValue == 710 }
        page.settle()
        val strings = LocalizedStrings(page.activity)
        val reason = strings.localize("此实验驱动不支持 Adreno 710 / 720")
        assertTrue(page.texts().toString(), "Turnip 25.3 PROFILED · $reason" in page.texts())

        // Turnip, the container's driver, is the one in use; the phone's own driver is picked.
        val system = strings.localize(GpuDriver.SYSTEM.title)
        page.press(system)
        page.await { drivers.state.value.selected == GpuDriver.SYSTEM && !drivers.state.value.changing }
        // The driver manager refuses the experimental driver too, and says why.
        page.viewModel.setVulkanDriver(GpuDriver.TURNIP_PROFILED)
        page.await { drivers.state.value.error != null }
        assertEquals(GpuDriver.SYSTEM, drivers.state.value.selected)
        assertEquals("此实验驱动不支持 Adreno 710 / 720", drivers.state.value.error)
        // The page opened again names the pick.
        val again = SettingsScreen { VulkanDriverSettingsKt.VulkanDriverSettingsPage(it, {}, currentComposer, 0) }
        assertTrue(again.texts().toString(), strings.getFormattedString(R.string.aura_selected, "Adreno (TM) 710", system) in again.texts())

        // The next launch puts it in the game's container.
        val app = page.viewModel.app
        val (screen, launcher) = launcherScreen(app)
        val intent = screen.launch(launcher, app.importGame("Delta"))
        assertEquals("wrapper,zink", ContainerManager(app).getContainerById(intent.getIntExtra("container_id", 0))!!.graphicsDriver)
    }
}
