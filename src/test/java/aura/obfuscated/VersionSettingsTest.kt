/*
 * Renders the version settings page and checks rows written as name · version. It then presses the
 * licence row and reads the dialog's text through screenTexts on the dialog's window.
 */
package aura.obfuscated

import dev.aura.console.R
import dev.aura.console.screenTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The version page lists the components with their versions; its licence row shows the LGPL text. */
@RunWith(RobolectricTestRunner::class)
class VersionSettingsTest {
    @Test
    fun versionsListedAndLicenceShown() {
        val page = SettingsScreen { VersionSettingsPage(it, onBack = {}) }
        val strings = LocalizedStrings(page.activity)
        val texts = page.texts()
        // Passing texts.toString() as the failure message prints every text on screen when the
        // assertion fails.
        assertTrue(texts.toString(), "Aura · 0.1.83 (84)" in texts)
        assertTrue("Wine Mono · 10.4.1" in texts)
        assertTrue("Qualcomm Adreno · 863.1" in texts)
        assertTrue(strings[R.string.aura_phone_s_vulkan_driver] + " · " + strings[R.string.aura_version_system_managed] in texts)

        page.press(strings[R.string.aura_winlator_license_title])
        // The dialog reads the licence from the app's assets.
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog is polled until the licence text appears; settle runs before each read of its
        // views.
        page.await { page.settle(); screenTexts(dialog.window!!.decorView).any { "GNU LESSER GENERAL PUBLIC LICENSE" in it } }
        val shown = screenTexts(dialog.window!!.decorView)
        assertTrue(shown.toString(), shown.first { "GNU LESSER" in it }.startsWith(strings[R.string.aura_winlator_license_summary]))
    }
}
