package aura.obfuscated

import android.system.OsConstants
import androidx.compose.runtime.mutableStateOf
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import dev.aura.console.R
import dev.aura.console.runtime.updates.ComponentCheckWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowOs

/** J25: the driver feed offers v864.2 over the bundled v863.1; check, install, restore, the auto-update switch and the daily check. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class ComponentUpdatesTest {
    @Before
    fun adreno730With4kPages() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
    }

    @Test
    fun checkInstallAndRestorePrevious() {
        val route = mutableStateOf(SettingsPage(SettingsSection.COMPONENT_UPDATES))
        val page = SettingsScreen { ComponentSettingsPage(it, route.value, { route.value = route.value.parent }) { kind, argument -> route.value = route.value.navigateTo(kind, argument) } }
        val updater = page.viewModel.app.settingsStore
        val strings = LocalizedStrings(page.activity)
        val qualcomm = strings.localize("高通 Adreno")
        page.press(strings[R.string.aura_check_for_updates])
        page.await { updater.state.value.let { !it.checking && it.matchingComponents.isNotEmpty() } }
        page.press(strings[R.string.aura_update_available_for, qualcomm])
        assertTrue(page.texts().toString(), "863.1 → 864.2" in page.texts())

        page.press(strings[R.string.aura_update_2])
        page.await { updater.state.value.let { it.installing == null && it.result != null } }
        assertEquals("高通 Adreno 864.2 升级完成，下次启动游戏生效", updater.state.value.result)
        assertTrue(page.texts().toString(), "$qualcomm 864.2" in page.texts())
        // The driver the next launch uses, its files checked on disk.
        assertEquals("Aura_Qualcomm_864_2_bcc122ee039d", ComponentInstaller.findQualcommDriver(page.activity)!!.filename)

        page.press(strings[R.string.aura_restore_previous_components])
        page.press(strings[R.string.aura_restore])
        page.await { updater.state.value.snapshot.installed.isEmpty() }
        assertTrue(page.texts().toString(), "$qualcomm 863.1" in page.texts())
        assertEquals(null, ComponentInstaller.findQualcommDriver(page.activity))
    }

    @Test
    fun autoUpdateSwitchAndTheDailyCheck() {
        val page = SettingsScreen { ComponentSettingsPage(it, SettingsPage(SettingsSection.AUTOMATIC_UPDATES), {}) { _, _ -> } }
        val app = page.viewModel.app
        val strings = LocalizedStrings(app)
        fun scheduled() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ComponentUpdater.WORK_NAME).get().filter { it.state == WorkInfo.State.ENQUEUED }
        // On by default: the app's start scheduled a check every 24 h.
        assertEquals(24 * 3_600_000L, scheduled().single().periodicityInfo!!.repeatIntervalMillis)
        page.press(strings[R.string.aura_off])
        page.await { scheduled().isEmpty() }
        assertFalse(app.settingsStore.state.value.snapshot.autoUpdateEnabled)
        page.press(strings[R.string.aura_on])
        page.await { scheduled().size == 1 }

        // The scheduled worker checks once 24 h have passed since the last attempt, not before.
        fun runWorker() = runBlocking { TestListenableWorkerBuilder.from(app, ComponentCheckWorker::class.java).setWorkerFactory(AuraWorkerFactory()).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val attempt = app.settingsStore.state.value.snapshot.lastAttempt
        assertTrue(app.settingsStore.state.value.snapshot.offers.any { it.version == "864.2" })
        runWorker()
        assertEquals(attempt, app.settingsStore.state.value.snapshot.lastAttempt)
    }
}
