package com.winlator.core

import android.content.Context
import com.winlator.container.ContainerManager
import com.winlator.xserver.XServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Collects the game diagnostics bundle during a debug launch: at 10, 30 and 60 s of the session it
 * records a native PC snapshot and rewrites the bundle (session line, launch report, pointer
 * state). For a Unity game it also copies the player logs of the container's user into
 * diagnostics/unity-player. Stops as soon as canCollect turns false.
 */
object GameDiagnosticBundle {
    private val checkpoints = listOf(10, 30, 60)

    suspend fun collect(
        context: Context,
        containerName: String,
        gamePath: String,
        server: XServer,
        canCollect: () -> Boolean,
        recordNativePc: (String) -> Unit,
    ) {
        var elapsed = 0
        for (checkpoint in checkpoints) {
            while (elapsed < checkpoint) {
                if (!canCollect()) return
                delay(1_000L)
                elapsed += 1
            }
            if (!canCollect()) return
            recordNativePc("T+${checkpoint}s")
            withContext(Dispatchers.IO) {
                runCatching { write(context, containerName, gamePath, server, checkpoint) }
            }
        }
    }

    private fun write(context: Context, containerName: String, gamePath: String, server: XServer, seconds: Int) {
        val diagnostics = File(context.filesDir, "diagnostics")
        GameDiagnosticArchive.write(
            File(diagnostics, "game-bundle"),
            mapOf(
                "session.txt" to "container=$containerName; game=$gamePath; active_s=$seconds; " +
                    "pointer=${server.pointerX},${server.pointerY}; captured_ms=${System.currentTimeMillis()}\n",
                "launch.txt" to RuntimeLaunchDiagnostics.latestLaunch(context)?.report.orEmpty(),
            ),
        )
        // Unity games ship UnityPlayer.dll next to the executable and log under AppData/LocalLow.
        if (File(File(gamePath).parentFile, "UnityPlayer.dll").isFile) {
            val container = ContainerManager(context).containers.firstOrNull { it.name == containerName } ?: return
            val target = File(diagnostics, "unity-player").apply { mkdirs() }
            File(container.userDir, "AppData/LocalLow").walkTopDown().maxDepth(3)
                .filter { it.isFile && it.name in setOf("Player.log", "Player-prev.log") }
                .forEach { it.copyTo(File(target, "${it.parentFile.name}-${it.name}"), overwrite = true) }
        }
    }
}
