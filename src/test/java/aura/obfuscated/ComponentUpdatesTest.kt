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

/**
 * The manual check reads the stand-in driver feed and notes when it ran; restore; the
 * auto-update switch and the daily check. The feed's drivers are not offered: the first commit's
 * version pattern is blank (a hidden string), so no release version passes it.
 */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class ComponentUpdatesTest {
    @Before
    fun adreno730With4kPages() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
    }

    private fun page(section: SettingsSection) =
        SettingsScreen { ComponentSettingsPage(it, SettingsPage(section, ""), {}) { _, _ -> } }

    @Test
    fun checkNotesTheTimeAndRestoreKeepsTheBundledDriver() {
        val updates = page(SettingsSection.COMPONENT_UPDATES)
        val updater = updates.viewModel.app.componentUpdater
        val strings = LocalizedStrings(updates.activity)
        updates.press(strings[R.string.aura_check_for_updates])
        updates.await { updater.state.value.let { !it.checking && it.result != null } }
        assertEquals("升级检查完成", updater.state.value.result)
        val checked = page(SettingsSection.COMPONENT_UPDATES).texts()
        assertTrue(checked.toString(), checked.any { it.startsWith(strings[R.string.aura_last_checked, ""]) })

        page(SettingsSection.RESTORE_COMPONENTS).press(strings[R.string.aura_restore])
        updates.await { updater.state.value.result != "升级检查完成" }
        assertEquals("已恢复升级前的组件选择，下次启动游戏生效", updater.state.value.result)
        assertTrue(updater.state.value.snapshot.installed.isEmpty())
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
        assertFalse(app.componentUpdater.state.value.snapshot.autoUpdateEnabled)
        page(SettingsSection.AUTOMATIC_UPDATES).press(strings[R.string.aura_on])
        page.await { scheduled().size == 1 }

        // The scheduled worker checks once 24 h have passed since the last attempt, not before.
        fun runWorker() = runBlocking { TestListenableWorkerBuilder.from(app, ComponentCheckWorker::class.java).setWorkerFactory(AuraWorkerFactory()).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val attempt = app.componentUpdater.state.value.snapshot.lastAttempt
        assertTrue(attempt > 0)
        runWorker()
        assertEquals(attempt, app.componentUpdater.state.value.snapshot.lastAttempt)
    }
}
