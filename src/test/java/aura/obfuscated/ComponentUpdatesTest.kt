package aura.obfuscated

import android.system.OsConstants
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

    private fun page(section: SettingsSection, argument: String = "") =
        SettingsScreen { ComponentSettingsPage(it, SettingsPage(section, argument), {}) { _, _ -> } }

    @Test
    fun checkInstallAndRestorePrevious() {
        val updates = page(SettingsSection.COMPONENT_UPDATES)
        val updater = updates.viewModel.app.settingsStore
        val strings = LocalizedStrings(updates.activity)
        val qualcomm = strings.localize("高通 Adreno")
        updates.press(strings[R.string.aura_check_for_updates])
        updates.await { updater.state.value.let { !it.checking && it.matchingComponents.isNotEmpty() } }
        // Pages opened from here on show the offer.
        assertTrue(page(SettingsSection.COMPONENT_UPDATES).texts().contains(strings[R.string.aura_update_available_for, qualcomm]))

        // The offer's page, as its row opens it.
        val details = page(SettingsSection.UPDATE_DETAILS, updater.state.value.matchingComponents.single().key)
        assertTrue(details.texts().toString(), "863.1 → 864.2" in details.texts())
        details.press(strings[R.string.aura_update_2])
        details.await { updater.state.value.let { it.installing == null && it.result != null } }
        assertEquals("高通 Adreno 864.2 升级完成，下次启动游戏生效", updater.state.value.result)
        assertTrue(page(SettingsSection.COMPONENT_UPDATES).texts().contains("$qualcomm 864.2"))
        // The driver the next launch uses, its files checked on disk.
        assertEquals("Aura_Qualcomm_864_2_bcc122ee039d", ComponentInstaller.findQualcommDriver(updates.viewModel.app)!!.filename)

        page(SettingsSection.RESTORE_COMPONENTS).press(strings[R.string.aura_restore])
        updates.await { updater.state.value.snapshot.installed.isEmpty() }
        assertTrue(page(SettingsSection.COMPONENT_UPDATES).texts().contains("$qualcomm 863.1"))
    }

    @Test
    fun autoUpdateSwitchAndTheDailyCheck() {
        val page = page(SettingsSection.AUTOMATIC_UPDATES)
        val app = page.viewModel.app
        val strings = LocalizedStrings(app)
        fun scheduled() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ComponentUpdater.WORK_NAME).get().filter { it.state == WorkInfo.State.ENQUEUED }
        // On by default: the app's start scheduled a check every 24 h.
        assertEquals(24 * 3_600_000L, scheduled().single().periodicityInfo!!.repeatIntervalMillis)
        page.press(strings[R.string.aura_off])
        page.await { scheduled().isEmpty() }
        assertFalse(app.settingsStore.state.value.snapshot.autoUpdateEnabled)
        page(SettingsSection.AUTOMATIC_UPDATES).press(strings[R.string.aura_on])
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
