package dev.aura.console

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import aura.obfuscated.GameDownloadViewModel
import aura.obfuscated.click
import aura.obfuscated.steamStandIn
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** The program's start (README): the startup screen, the source choice, Steam's login; signing in opens the console; the startup sound plays. Writes start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStartTest {
    @Test
    fun startShowsTheStartupScreenThenLoginThenTheConsole() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","id":9}]}""")
        // A device with its music volume up.
        ApplicationProvider.getApplicationContext<AuraApplication>().getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0)
        val activity = startProgram()
        val viewModel = ViewModelProvider(activity)[GameDownloadViewModel::class.java]
        val sound = shadowOf(ReflectionHelpers.getField<SoundPool>(viewModel.startupSound, "soundPool"))
        sound.notifyResourceLoaded(R.raw.startup_ambient, true)
        val choices = listOf(R.string.aura_steam_library, R.string.aura_local_library).map(activity::getString)
        idleUntil(activity) { it.containsAll(choices) }
        click(activity.window.decorView, text = choices.first())
        val login = activity.getString(R.string.aura_sign_in_with_steam_qr_code)
        val texts = idleUntil(activity) { login in it && "AURA" in it }
        println("on screen: $texts")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        viewModel.saveCredentials("alice", "secret")
        idleUntil(activity) { activity.getString(R.string.aura_messages) in it && activity.getString(R.string.aura_steam_library) in it }
        // Its sample loaded and the runtime ready, the launcher in the foreground plays the startup sound.
        idleUntil(activity) { sound.wasResourcePlayed(R.raw.startup_ambient) }
    }
}

/** Starts the program as Android does: AuraApplication, then MainActivity, on an arm64 device. */
fun startProgram(): MainActivity {
    // The shared view-model factory would keep an earlier test's application.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    // The startup glow animates forever: frames wait for the clock, so idling ends.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Lets the program run until its screen's texts satisfy [done]; work on other threads goes on meanwhile. */
fun idleUntil(activity: MainActivity, done: (List<String>) -> Boolean): List<String> {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val texts = screenTexts(activity.window.decorView)
        if (done(texts)) return texts
        check(System.currentTimeMillis() < end) { "timed out; screen: $texts" }
        Thread.sleep(20)
    }
}

/** Every text in the Compose semantics trees under [root]. */
fun screenTexts(root: View): List<String> {
    val out = mutableListOf<String>()
    fun walkNode(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walkNode)
    }
    fun walk(view: View) {
        if (view is RootForTest) walkNode(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    return out
}
