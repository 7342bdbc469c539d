/*
 * Checks for, downloads, verifies and installs runtime component updates, publishing progress and
 * messages through one StateFlow while persisting choices in the ComponentRepository snapshot. An
 * update check walks every ComponentKind, fetches release listings through an OkHttp client
 * limited to four HTTPS hosts, and merges the offers it finds into the snapshot; WorkManager
 * repeats background checks daily while automatic updates are on. An install downloads into a
 * temporary cache folder, checks size and SHA-256, unpacks or verifies the package, then moves it
 * into place under SyncLockProvider.lock, and only if no game is running. Two mutexes make an
 * overlapping check or install return at once instead of waiting.
 */
package aura.obfuscated

import android.content.Context
import android.os.Build
import android.system.Os
import android.system.OsConstants
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.winlator.core.GPUHelper
import com.winlator.core.RuntimeLaunchDiagnostics
import aura.obfuscated.ComponentInstaller
import dev.aura.console.runtime.updates.ComponentCheckWorker
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ComponentUpdater(private val context: Context) {
    private val store = ComponentRepository(context)
    /**
     * Starts from the stored snapshot, so the UI sees the saved offers and installs before any
     * check runs.
     */
    private val mutableState = MutableStateFlow(ComponentUpdateState(store.snapshot))
    val state: StateFlow<ComponentUpdateState> = mutableState.asStateFlow()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Both locks are only taken with tryLock, so a second request while one is running is dropped,
     * not queued.
     */
    private val checkMutex = Mutex(); private val installMutex = Mutex()
    // Every request, redirects included, must stay on HTTPS and on the allowed hosts
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(180, TimeUnit.SECONDS)
        .addNetworkInterceptor { val url = it.request().url
            // Throwing here fails the whole call, including a redirect to any other host or to
            // plain HTTP; callers report it as an ordinary failure.
            if (!url.isHttps || url.host !in setOf("raw.githubusercontent.com", "github.com", "release-assets.githubusercontent.com", "objects.githubusercontent.com")) throw IllegalStateException("升级来源重定向不受支持")
            it.proceed(it.request()) }.build()

    /**
     * KEEP leaves an existing schedule untouched, so calling this again does not reset the 24-hour
     * initial delay.
     */
    fun scheduleUpdateWork() { val work = WorkManager.getInstance(context)
        if (store.snapshot.automatic) work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequest.Builder(ComponentCheckWorker::class.java, 24, TimeUnit.HOURS).setInitialDelay(24, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true).build()).build())
        else work.cancelUniqueWork(WORK_NAME) }

    fun checkForUpdates() { scope.launch { runUpdateCheck(force = true) } }
    fun checkInBackground() { scope.launch { runUpdateCheck(force = false) } }

    /**
     * With force false the check is skipped unless automatic updates are on and 24 hours have
     * passed since the last attempt; for example, an attempt at 1,000 and now at 3,601,000 is
     * skipped. If the clock has moved behind lastAttempt, the check runs.
     */
    suspend fun runUpdateCheck(force: Boolean) { withContext(Dispatchers.IO) {
        // This return comes before the try, so the finally block never unlocks a mutex this call
        // does not hold.
        if (!checkMutex.tryLock()) return@withContext
        try { try { val current = store.snapshot; val now = System.currentTimeMillis(); if (!force && (!current.automatic || (now >= current.lastAttempt && now - current.lastAttempt < 24L * 60 * 60 * 1000))) return@withContext
            // The attempt time is saved before any network work, so a failed or cancelled check
            // still counts toward the 24-hour spacing.
            mutableState.update { it.copy(checking = true, error = null, result = null) }; store.updateSnapshot { it.withCheckTime(now) }
            val failed = mutableListOf<String>(); val offers = mutableMapOf<ComponentKind, ComponentOffer?>()
            // Each kind is checked on its own, so one failing fetch adds its name to failed
            // without stopping the others. With nothing installed, the kind's defaultVersion
            // serves as the baseline.
            for (kind in ComponentKind.entries) { try { currentCoroutineContext().ensureActive(); val installed = current.installed[kind]?.offer; val installedVersion = installed?.version ?: kind.defaultVersion
                var offer: ComponentOffer? = null
                // Only Adreno model ids 700 to 799 with a 4096-byte page size are searched; id 730
                // with 4096 qualifies, while 640 or a 16384-byte page leaves offer null.
                if (kind == ComponentKind.QUALCOMM) { val id = GPUHelper.getAdrenoModelId(context); val page = Os.sysconf(OsConstants._SC_PAGESIZE)
                    // The first element of the pair found is used as the tag in the second fetch,
                    // and both elements are passed to parseReleaseDriver with that page.
                    if (id.toInt() in 700..799 && page == 4096L) DriverRepository.findLatestA7xxTag(fetchText("https://github.com/example-maintainer/Adreno-Tools-Drivers/releases.atom"), installedVersion, id, page)?.let { offer = DriverRepository.parseReleaseDriver(it.first, it.second, fetchText("https://github.com/example-maintainer/Adreno-Tools-Drivers/releases/expanded_assets/${it.first}")) } }
                // Every kind that did not throw gets an entry, even null, which later clears that
                // kind's older offers. A failed kind gets no entry, so its previous offers stay.
                offers[kind] = offer
            } catch (error: CancellationException) { throw error } catch (error: Exception) { failed += kind.displayName } catch (error: LinkageError) { failed += kind.displayName } }
            store.updateSnapshot { it.withCheckResults(offers, failed, now) }
            // Failed names are joined into one error message, and the success result is set only
            // when nothing failed.
            mutableState.update { it.copy(snapshot = store.snapshot, error = failed.takeIf { names -> names.isNotEmpty() }?.joinToString("、")?.let { names -> "未能检查 $names，请检查网络后重试；已保留之前的提醒。" }, result = "升级检查完成".takeIf { failed.isEmpty() }) }
            } catch (error: CancellationException) { throw error } catch (_: Exception) { mutableState.update { it.copy(error = "无法完成升级检查，请稍后重试") } }
        } finally { mutableState.update { it.copy(checking = false) }; checkMutex.unlock() } } }

    /**
     * Saves the change, republishes the snapshot, and with force reschedules or cancels the
     * periodic work to match the new setting.
     */
    private fun updateSettings(force: Boolean = false, transform: ComponentSnapshot.() -> ComponentSnapshot) { scope.launch { try { store.updateSnapshot(transform); mutableState.update { it.copy(snapshot = store.snapshot) }; if (force) scheduleUpdateWork() } catch (_: Exception) { mutableState.update { it.copy(error = "无法保存升级设置，请重试") } } } }
    fun selectComponent(key: String) = updateSettings { withSelectedId(key) }
    fun setAutoUpdate(enabled: Boolean) = updateSettings(true) { withAutoUpdate(enabled) }

    fun installComponent(offer: ComponentOffer) { scope.launch {
        if (!installMutex.tryLock()) return@launch; var staging: File? = null
        // Before any download, the offer must pass the source check and still be among the
        // currently matching components, no game may be running, and more than 384 MiB
        // (402,653,184 bytes) must be free.
        try { if (!DriverRepository.isValidDriver(offer)) throw IllegalStateException("组件来源不受支持")
            if (offer.key !in mutableState.value.matchingComponents.map(ComponentOffer::key)) throw IllegalStateException("升级目录已更新，请重新选择")
            if (RuntimeLaunchDiagnostics.isActive(context)) throw IllegalStateException("请先退出游戏，再升级组件")
            if (context.filesDir.usableSpace <= 384L * 1048576) throw IllegalStateException("升级组件需要至少 384 MB 可用空间")
            mutableState.update { it.copy(installing = offer, progress = 0f, error = null, result = null) }
            staging = Files.createTempDirectory(context.cacheDir.toPath(), "aura-component-").toFile(); val archive = File(staging, "download"); downloadPackage(offer, archive)
            // When the offer has no sha256, the hash is still computed for naming and records, but
            // nothing is compared.
            val hash = DriverPackages.hashFile(archive); if (offer.sha256 != null && hash != offer.sha256) throw IllegalStateException("升级包 SHA-256 校验失败，已保留原组件")
            // Device eligibility is checked again here, because the offer may come from an earlier
            // check.
            val (folder, installed) = when (offer.kind) { ComponentKind.QUALCOMM -> { val id = GPUHelper.getAdrenoModelId(context).toInt(); if (id !in 700..799 || Os.sysconf(OsConstants._SC_PAGESIZE) != 4096L) throw IllegalStateException("此高通驱动不支持当前设备")
                // The Qualcomm name joins the version with dots turned into underscores and the
                // first 12 hash characters: version 1.2 becomes Aura_Qualcomm_1_2_ followed by
                // those characters. check fails if the folder already exists.
                File(staging, "driver").also { check(it.mkdir()) }.let { val info = DriverPackages.extractDriverPackage(archive, it, offer.version, Build.VERSION.SDK_INT); it to InstalledComponent(offer, "Aura_Qualcomm_${offer.version.replace('.', '_')}_${hash.take(12)}", hash, archive.length(), info) } }
                else -> { DriverPackages.verifyComponentPackage(archive, offer.kind); archive to InstalledComponent(offer, "${offer.kind.name.lowercase()}-${offer.version}.tzst", hash, archive.length()) } }
            // Last cancellation point: past this line, the move and the snapshot update run
            // without interruption.
            currentCoroutineContext().ensureActive()
            // The running-game check is repeated inside the lock, so a launch between the first
            // check and the move is caught.
            synchronized(SyncLockProvider.lock) {
                if (RuntimeLaunchDiagnostics.isActive(context)) throw IllegalStateException("游戏已启动。请退出游戏后重新升级；原组件保持不变")
                val target = ComponentInstaller.getComponentFile(context, installed); val parent = target.parentFile!!
                if (Files.isSymbolicLink(parent.toPath()) || Files.isSymbolicLink(target.toPath())) throw IllegalStateException("组件目录异常")
                // When an extracted driver's target folder already exists, nothing is replaced;
                // every recorded file must exist there with a matching hash, or the install fails.
                if (folder.isDirectory && target.exists()) installed.files.forEach { (path, data) -> val file = File(target, path); if (!file.isFile || DriverPackages.hashFile(file) != data.sha256) throw IllegalStateException("目标驱动文件不完整，请重试或恢复内置版本") }
                else Files.move(folder.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                // The installed entry replaces that kind's previous one, and the offer key is
                // added to prompted.
                store.updateSnapshot { it.withInstalled(offer, installed) }; mutableState.update { it.copy(snapshot = store.snapshot, result = "${offer.kind.displayName} ${offer.version} 升级完成，下次启动游戏生效") } }
        } catch (error: CancellationException) { throw error } catch (error: Exception) { mutableState.update { it.copy(error = error.message ?: "组件升级失败，原组件保持不变") } } catch (error: LinkageError) { mutableState.update { it.copy(error = "无法加载升级所需的组件，原组件保持不变") } }
        finally { staging?.deleteRecursively(); mutableState.update { it.copy(installing = null) }; installMutex.unlock() } } }

    /**
     * The 64 MiB limit (67,108,864 bytes) is enforced both on the declared length and on the bytes
     * actually read.
     */
    private suspend fun downloadPackage(offer: ComponentOffer, destination: File) { val limit = 64L * 1024 * 1024
        // Asking for identity encoding keeps the body as raw bytes, so contentLength can be
        // compared with the count read.
        client.newCall(Request.Builder().url(offer.url).header("Accept-Encoding", "identity").build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("升级包下载失败，请稍后重试"); if (response.body.contentLength() > limit) throw IllegalStateException("升级包超过大小限制")
            // Progress is published at most every 0.5 seconds; with 2,500,000 of 10,000,000 bytes
            // read it reports 0.25, and an unknown length reports 0.
            var total = 0L; var lastProgressUpdate = 0L
            response.body.byteStream().use { input -> FileOutputStream(destination).use { output -> val buffer = ByteArray(65536); while (true) { currentCoroutineContext().ensureActive(); val length = input.read(buffer); if (length < 0) break; total += length; if (total > limit) throw IllegalStateException("升级包超过大小限制"); output.write(buffer, 0, length); val now = System.nanoTime(); if (now - lastProgressUpdate > 500_000_000) { lastProgressUpdate = now; val progress = response.body.contentLength().takeIf { it > 0 }?.let { (total.toFloat() / it).coerceIn(0f, 1f) } ?: 0f; mutableState.update { state -> state.copy(progress = progress) } } } } }
            // An unknown length (-1) only requires a non-empty body; otherwise the byte count must
            // match it exactly.
            if (total <= 0 || (response.body.contentLength() >= 0 && total != response.body.contentLength())) throw IllegalStateException("升级包下载不完整")
        } }

    fun restoreDefaultComponent() { scope.launch {
        // Clears every installed override, not just drivers, under the same lock the install uses
        // for its move.
        if (!installMutex.tryLock()) return@launch; try { synchronized(SyncLockProvider.lock) {
            if (RuntimeLaunchDiagnostics.isActive(context)) throw IllegalStateException("请先退出游戏，再恢复组件")
            store.updateSnapshot { it.withoutDriverOverrides() }; mutableState.update { it.copy(snapshot = store.snapshot, error = null, result = "已恢复升级前的组件选择，下次启动游戏生效") } }
        } catch (error: Exception) { mutableState.update { it.copy(error = error.message ?: "恢复失败，请重试") } } finally { installMutex.unlock() } } }

    /**
     * Reading up to 512,001 bytes shows whether the body exceeds 512,000 without loading more than
     * one extra byte.
     */
    private fun fetchText(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { if (!it.isSuccessful) throw IllegalStateException("升级服务器暂不可用"); it.body.byteStream().use { stream -> stream.readNBytes(512_001) }.also { data -> if (data.size > 512_000) throw IllegalStateException("升级目录过大") }.decodeToString() }
    /**
     * Despite its name, this only marks the key as prompted.
     */
    private fun ComponentSnapshot.withSelectedId(key: String) = copy(prompted = prompted + key)
    private fun ComponentSnapshot.withAutoUpdate(enabled: Boolean) = copy(automatic = enabled)
    private fun ComponentSnapshot.withCheckTime(time: Long) = copy(lastAttempt = time)
    /**
     * Offers of kinds in the map are replaced by the new non-null ones, and other kinds keep
     * theirs; prompted keeps only keys still offered. lastChecked advances only when no kind
     * failed.
     */
    private fun ComponentSnapshot.withCheckResults(offers: Map<ComponentKind, ComponentOffer?>, failed: List<String>, checkedAt: Long) = copy(offers = this.offers.filterNot { it.kind in offers.keys } + offers.values.filterNotNull(), prompted = prompted.intersect((this.offers.filterNot { it.kind in offers.keys } + offers.values.filterNotNull()).map(ComponentOffer::key).toSet()), lastChecked = if (failed.isEmpty()) checkedAt else lastChecked)
    private fun ComponentSnapshot.withoutDriverOverrides() = copy(installed = emptyMap())
    private fun ComponentSnapshot.withInstalled(offer: ComponentOffer, installed: InstalledComponent) = copy(installed = this.installed + (offer.kind to installed), prompted = prompted + offer.key)

    /**
     * Names the unique periodic job, so enqueueing and cancelling both target the same work.
     */
    companion object { const val WORK_NAME = "aurora-component-update-check" }
}
