/*
 * Tracks which Vulkan driver a container uses and gets it ready. selectDriver takes the saved
 * preference, or else resolves a driver from the container's graphics settings, then records the
 * renderer, Adreno model and page size in the state flow and installs any bundled driver.
 * switchDriver checks, installs and saves a new choice under a mutex. getDriverLabel refuses to go
 * on until a bundled driver has finished installing, then writes the choice into the container's
 * settings. checkSupported judges drivers against the model and page size that selectDriver
 * stored.
 */
package aura.obfuscated

import android.annotation.SuppressLint
import android.content.Context
import android.system.Os
import android.system.OsConstants
import com.winlator.container.Container
import com.winlator.container.GraphicsDrivers
import com.winlator.core.GPUHelper
import com.winlator.core.GeneralComponents
import com.winlator.core.RuntimeLaunchDiagnostics
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class VulkanDriverManager(private val context: Context) {
  private val preferences = context.getSharedPreferences("aurora-runtime", Context.MODE_PRIVATE)
  private val mutableState = MutableStateFlow(ConfigState())
  val state: StateFlow<ConfigState> = mutableState.asStateFlow()
  private val mutex = Mutex()
  private val loadedDrivers = ConcurrentHashMap<GpuDriver, DriverBundle>()
  /**
   * A driver is added here only after its install() returns, and getDriverLabel rejects a bundled
   * driver that is not in this set.
   */
  private val installedDrivers = ConcurrentHashMap.newKeySet<GpuDriver>()

  fun selectDriver(container: Container) {
    // The saved preference wins over the container's settings; a null result means no driver
    // override, so nothing is installed.
    val driver = GpuDriver.fromId(preferences.getString(DRIVER_PREF_KEY, null)) ?: GraphicsDriverResolver.resolveDriver(container.graphicsDriver, container.graphicsDriverConfig)
    val renderer = GPUHelper.glGetRenderer(context)
    val model = GPUHelper.getAdrenoModelId(context)
    // If sysconf fails, -1 is stored so the state still gets a value.
    val page = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrDefault(-1L)
    // Replaces the whole state, which clears any earlier error or changing flag.
    mutableState.value = ConfigState(driver, renderer, model, page)
    if (driver?.assetTag != null) {
      try {
        checkSupported(driver)
        loadDriver(driver)
      } catch (error: Exception) {
        // The error is kept in state, not thrown; a later launch is then stopped by the install
        // check in getDriverLabel.
        mutableState.value = state.value.copy(error = error.message ?: "图形驱动准备失败，请切换驱动后重试")
      }
    }
  }

  @SuppressLint("UseKtx")
  suspend fun switchDriver(driver: GpuDriver) {
    // If a switch is already running, this call returns at once without queueing or reporting an
    // error.
    if (!mutex.tryLock()) return
    mutableState.value = state.value.copy(changing = true, error = null)
    try {
      withContext(Dispatchers.IO) {
        if (RuntimeLaunchDiagnostics.isActive(context)) {
          throw IllegalStateException("请先退出正在运行的游戏，再切换驱动")
        }
        checkSupported(driver)
        if (driver.assetTag != null) loadDriver(driver)
        // commit() returns false when the write fails. The preference is saved only after the load
        // succeeds, so a failed install keeps the earlier choice.
        check(preferences.edit().putString(DRIVER_PREF_KEY, driver.id).commit()) { "无法保存驱动设置，请重试" }
        mutableState.value = state.value.copy(selected = driver)
      }
    } catch (error: CancellationException) {
      // Cancellation is rethrown so it is not turned into a user error message.
      throw error
    } catch (error: Exception) {
      mutableState.value = state.value.copy(error = error.message ?: "驱动切换失败，请重试")
    } finally {
      // Runs on every path after the lock was taken, so changing is cleared and the mutex is
      // released.
      mutableState.value = state.value.copy(changing = false)
      mutex.unlock()
    }
  }

  // Applies the chosen Vulkan driver to the container before launch and returns a description of it.
  fun getDriverLabel(container: Container): String {
    check(!state.value.changing) { "正在准备驱动，请稍候再启动游戏" }
    val selected = GpuDriver.fromId(preferences.getString(DRIVER_PREF_KEY, null))
    val effective = selected ?: GraphicsDriverResolver.resolveDriver(container.graphicsDriver, container.graphicsDriverConfig)
    if (effective?.assetTag != null) {
      checkSupported(effective)
      val bundle = loadedDrivers[effective]
      // Needs a cached bundle, a finished install in this process and an up-to-date bundle.
      check(effective in installedDrivers && bundle != null && bundle.isUpToDate()) { "图形驱动未准备完成，请在设置中重新选择或切换回 Turnip" }
    }
    if (selected != null) {
      checkSupported(selected)
      // Picks which saved extra is passed to buildUpdate; the result is stored under
      // update.savedBackend, which may be a different key.
      val owner = if (selected == GpuDriver.TURNIP) "turnip" else "wrapper"
      val update = GraphicsDriverResolver.buildUpdate(container.graphicsDriver, container.graphicsDriverConfig, selected, container.getExtra("auroraVkConfig_$owner"))
      container.putExtra("auroraVkConfig_${update.savedBackend}", update.savedConfig)
      container.graphicsDriver = update.graphics
      container.graphicsDriverConfig = update.config
      container.saveData()
    }
    val qualcomm = if (effective == GpuDriver.QUALCOMM) ComponentInstaller.findQualcommDriver(context) else null
    if (qualcomm != null) {
      val values = GraphicsDrivers.parseConfigs(container.graphicsDriver, container.graphicsDriverConfig)
      values[0].put("adrenotoolsDriver", qualcomm.filename)
      // parseConfigs yields two parts; only the first gets the driver filename, and the two are
      // joined again with a bar.
      container.graphicsDriverConfig = values[0].toString() + "|" + values[1]
      container.saveData()
    }
    return when (effective) {
      null -> "Vulkan 选择：Winlator 自定义运行设置"
      GpuDriver.QUALCOMM -> "Vulkan 选择：高通 Adreno v${qualcomm?.offer?.version ?: "863.1"} / Android Vulkan Wrapper"
      GpuDriver.TURNIP -> "Vulkan 选择：Turnip"
      GpuDriver.TURNIP_R8, GpuDriver.TURNIP_PROFILED -> "Vulkan 选择：${effective.title} / Android Vulkan Wrapper"
      GpuDriver.SYSTEM -> "Vulkan 选择：手机自带驱动 / Android Vulkan Wrapper"
    }
  }

  private fun checkSupported(driver: GpuDriver) {
    val value = state.value
    driver.incompatibilityReason(value.adrenoModelValue, value.pageSizeValue)?.let { error(it) }
  }

  private fun loadDriver(driver: GpuDriver) {
    // Cleared first, so a failed install leaves the driver marked as not installed.
    installedDrivers.remove(driver)
    val bundle =
      loadedDrivers[driver] ?: run {
        val index = context.assets.open("drivers/${driver.assetTag}.json").bufferedReader().use { Json.decodeFromString(DriverFileIndex.serializer(), it.readText()) }
        // requireNotNull throws for a driver that has an asset tag but no asset name or hash.
        DriverBundle(File(GeneralComponents.getComponentDir(GeneralComponents.Type.ADRENOTOOLS_DRIVER, context), requireNotNull(driver.assetName)), requireNotNull(driver.sha256), index) { context.assets.open("drivers/${driver.assetTag}.zip") }
          .also { loadedDrivers[driver] = it }
      }
    bundle.install()
    installedDrivers.add(driver)
  }

  companion object {
    const val DRIVER_PREF_KEY = "vulkanDriver"
    // Held while a launch is prepared or committed, so a launch never sees a half-applied driver.
    val launchLock = Any()
    const val DRIVER_HASH = "60a47c3c82c852a6beea3e0b039cca9957539fff31858ee9c798c923fce372dd"
  }
}
