/*
 * Checks that StringResolver turns catalog texts into the current locale's strings, once under a
 * Chinese qualifier and once under English. Each test builds a fresh resolver from the application
 * context through localize, so the locale set by @Config is the one the resolver sees.
 */
package aura.obfuscated

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** StringResolver gives catalog texts (exact, step failures, templates) in the current language. */
@RunWith(RobolectricTestRunner::class)
class SteamLoginMessagesTest {
    private fun localize(text: String): String {
        val context = ApplicationProvider.getApplicationContext<Context>()
        return StringResolver(context).localize(text)
    }

    @Test
    @Config(qualifiers = "zh")
    fun chineseTextsRoundTrip() {
        // Under zh every input comes back unchanged, whether it is a catalog text, a template with
        // an argument or a text with no catalog entry.
        assertEquals("取消下载", localize("取消下载"))
        assertEquals("初始化 · 容器", localize("初始化 · 容器"))
        assertEquals("没有对应文本", localize("没有对应文本"))
    }

    @Test
    @Config(qualifiers = "en")
    fun englishTextsReplaceCatalogTexts() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(context.getString(R.string.aura_cancel_download), localize("取消下载"))
        assertEquals(context.getString(R.string.aura_initializing, "x"), localize("初始化 · x"))
        // The expected message is built from the step's own English resource, put into the failed
        // template and followed by the cancel text, in the same order as in the input.
        val step = context.getString(StringCatalog.resourceIdsByText.getValue("连接 Steam 服务器"))
        assertEquals(
            context.getString(R.string.aura_failed, step) + context.getString(R.string.aura_cancel_download),
            localize("连接 Steam 服务器失败。取消下载")
        )
    }
}
