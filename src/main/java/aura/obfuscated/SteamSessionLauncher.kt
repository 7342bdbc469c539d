/*
 * Prepares a Steam bootstrap session for a Wine container: it installs a hash-checked helper
 * executable with three status files under the container's drive C, and adds environment variables
 * telling that helper which Steam client and game to start and where to report status.
 * prepareSessionFiles, or writeSessionFiles with another byte source, runs before launch so the
 * status file reads PREPARED and the other two are empty. readProxyStatus and readClientIpcStatus
 * later read files beside the returned status file and return their text only when it matches a
 * fixed format. describeLoaderState reports how the Steam client loader key is set in the
 * environment.
 */
package aura.obfuscated

import android.content.Context
import android.content.Intent
import com.winlator.container.Container
import com.winlator.core.EnvVars
import com.winlator.core.WineLaunchPaths
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal object SteamSessionLauncher {
    const val LSTEAMCLIENT_ENV_KEY = "PROTON_DISABLE_LSTEAMCLIENT"

    private fun readAssetExecutable(context: Context): ByteArray {
        return context.assets.open("steam-session/aura-steam-session.exe").use { it.readBytes() }
    }

    fun describeLoaderState(startupEnv: EnvVars): String {
        val value = when {
            // Reports RUNTIME_DEFAULT when the key is unset, DISABLED for 1, ENABLED for 0, and
            // CUSTOM for any other value.
            !startupEnv.has(LSTEAMCLIENT_ENV_KEY) -> "RUNTIME_DEFAULT"
            startupEnv.get(LSTEAMCLIENT_ENV_KEY) == "1" -> "DISABLED"
            startupEnv.get(LSTEAMCLIENT_ENV_KEY) == "0" -> "ENABLED"
            else -> "CUSTOM"
        }
        return "STEAM_CLIENT_LOADER_V1 lsteamclient=$value"
    }

    fun applySteamBootstrapEnv(
        intent: Intent,
        container: Container,
        startupEnv: EnvVars,
        sessionFingerprint: String?,
    ): EnvVars {
        // Without the bootstrap extra the environment is returned unchanged; with it, a missing
        // string extra or an invalid game id throws IllegalArgumentException.
        if (!intent.hasExtra("aura_steam_bootstrap")) return startupEnv
        val steamPath = requireNotNull(intent.getStringExtra("aura_steam_executable"))
        val gamePath = requireNotNull(intent.getStringExtra("exec_path"))
        val statusPath = requireNotNull(intent.getStringExtra("aura_steam_status"))
        // A missing id defaults to 0, which the check below rejects.
        val appId = intent.getIntExtra("aura_game_id", 0)
        require(appId > 0 && !IdUtils.isReservedId(appId))
        val launchArguments = sessionFingerprint.orEmpty()
        // Arguments must be shorter than 24,576 characters and contain no NUL character.
        require(launchArguments.length < 24_576 && '\u0000' !in launchArguments)
        // These two keys are set only when absent, so values already present in the environment
        // are kept, while the AURA_STEAM_ entries below are always overwritten.
        if (!startupEnv.has("WINE_NEW_NDIS")) startupEnv.put("WINE_NEW_NDIS", "1")
        if (!startupEnv.has(LSTEAMCLIENT_ENV_KEY)) startupEnv.put(LSTEAMCLIENT_ENV_KEY, "1")
        return startupEnv
            .put("AURA_STEAM_CLIENT", toValidatedDosPath(container, steamPath))
            .put("AURA_STEAM_PROBE", "0")
            .put("AURA_STEAM_ARGS", "-forcemanifestsuffix win64 -allosarches")
            .put("AURA_STEAM_GAME", toValidatedDosPath(container, gamePath))
            .put("AURA_STEAM_GAME_ARGS", launchArguments)
            .put("AURA_STEAM_APPID", appId)
            .put("AURA_STEAM_STATUS", toValidatedDosPath(container, statusPath))
    }

    /**
     * Reads the helper from the app's assets and hands it to writeSessionFiles.
     */
    fun prepareSessionFiles(context: Context, imageFsRoot: File): Pair<File, File> {
        return writeSessionFiles(imageFsRoot) { readAssetExecutable(context) }
    }

    fun writeSessionFiles(
        imageFsRoot: File,
        readExecutable: () -> ByteArray,
    ): Pair<File, File> {
        val canonicalRoot = imageFsRoot.canonicalFile
        val sessionDir = File(canonicalRoot, ".wine/drive_c/.aura-steam-session")
        // The session directory must already equal its canonical form; since the root is
        // canonical, a link anywhere along .wine/drive_c/.aura-steam-session fails this check.
        check(sessionDir.canonicalFile == sessionDir && (sessionDir.isDirectory || sessionDir.mkdirs()))
        val exe = File(sessionDir, "aura-steam-session.exe")
        val status = File(sessionDir, "status.txt")
        val proxyStatus = File(sessionDir, "proxy-status.txt")
        val clientIpcStatus = File(sessionDir, "client-ipc-status.txt")
        // All four target files must not be links and must resolve to themselves before anything
        // is written.
        listOf(exe, status, proxyStatus, clientIpcStatus).forEach {
            check(!Files.isSymbolicLink(it.toPath()) && it.canonicalFile == it)
        }

        val bytes = readExecutable()
        // The helper bytes are hashed and compared with EXPECTED_SESSION_SHA256; a mismatch throws
        // before any file is touched.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { it.toHexByte() }
        check(digest == EXPECTED_SESSION_SHA256)

        // Written to a temporary file in the same directory and then moved over the executable, so
        // a partly written helper never sits under the final name.
        val temp = File.createTempFile("session-", ".tmp", sessionDir)
        try {
            temp.writeBytes(bytes)
            Files.move(
                temp.toPath(),
                exe.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            temp.delete()
        }
        // Status files are reset only after the executable is in place; the executable and the
        // main status file are returned.
        status.writeText("PREPARED", Charsets.US_ASCII)
        proxyStatus.writeText("", Charsets.US_ASCII)
        clientIpcStatus.writeText("", Charsets.US_ASCII)
        return exe to status
    }

    // Reads the proxy status written next to the given status file; null unless it is well-formed.
    fun readProxyStatus(statusFile: File): String? = runCatching {
        val file = File(statusFile.parentFile, "proxy-status.txt")
        // Only regular, non-link files of 1 to 255 bytes are read; anything else, or any
        // exception, gives null.
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile || file.length() !in 1L..<256L) {
            null
        } else {
            val settingState = "(?:EXPLICIT_OR_UNREADABLE_SETTINGS|OPEN_FAILED|INVALID_OR_UNREADABLE_BLOB|BACKUP_FAILED|WRITE_FAILED|READBACK_FAILED|MISSING_TO_DIRECT|AUTO_DISABLED|ALREADY_OFF)"
            file.readText(Charsets.US_ASCII).takeIf {
                Regex(
                    "STEAM_PROXY_LIVE_V2 view64=" + settingState + "; view32=" + settingState +
                        "; winhttp64=(?:FAILED|AUTODETECT_ON|AUTODETECT_OFF); result=(?:VERIFIED|FAILED)",
                ).matches(it)
            }
        }
    }.getOrNull()

    // Reads the client IPC status written next to the given status file; null unless it is well-formed.
    fun readClientIpcStatus(statusFile: File): String? = runCatching {
        val file = File(statusFile.parentFile, "client-ipc-status.txt")
        // Accepts only regular, non-link files of 1 to 127 bytes, and any exception gives null.
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile || file.length() !in 1L..<128L) {
            null
        } else {
            file.readText(Charsets.US_ASCII).takeIf {
                Regex(
                    "STEAM_CLIENT_IPC_V1 phase=(?:STARTING_PROBE|CONFIGURATION_FAILED|LOADING_LIBRARY|LIBRARY_LOAD_FAILED|INTERFACE_UNAVAILABLE|WAITING_FOR_PIPE|WAITING_FOR_USER|RELEASE_FAILED|READY|TIMEOUT|CLIENT_CHANGED)",
                ).matches(it)
            }
        }
    }.getOrNull()

    private fun toValidatedDosPath(container: Container, unixPath: String): String {
        // Converts through the container's root and drive mappings, then requires 4 to 4,095
        // characters with no double quotes or control characters, throwing
        // IllegalArgumentException otherwise.
        val path = WineLaunchPaths.toDosPath(unixPath, container.rootDir, container.drivesIterator())
        require(path.length in 4..<4096 && path.none { it == '"' || it.isISOControl() })
        return path
    }

    private fun Byte.toHexByte(): CharSequence {
        return "".format(this)
    }

    const val EXPECTED_SESSION_SHA256 = ""
}
