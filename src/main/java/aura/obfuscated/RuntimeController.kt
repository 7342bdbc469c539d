/*
 * Boots and checks the ARM64EC Wine runtime, finds or creates the Winlator containers games run
 * in, and turns a game into an Intent for GameActivity. A launch runs launchGame then
 * prepareLaunch, which checks session state through launchBlockedFor, resolves the executable and
 * required dependencies, and returns either a normal launch or throws ContainerMismatchException.
 * In that case launchGame downloads the installer and calls prepareLaunch again to build a launch
 * that runs the installer instead. The caller must pass the PreparedGameLaunch to commitLaunch
 * before starting the activity, which registers it with RuntimeLaunchDiagnostics and the launch
 * tracker and adds the launch id. Boot, install and pending-launch state are exposed as
 * StateFlows; launch steps hold VulkanDriverManager.launchLock, while initialization holds
 * launchMutex.
 */
package aura.obfuscated

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log
import androidx.core.content.edit
import com.winlator.container.Container
import com.winlator.container.ContainerManager
import com.winlator.container.GraphicsDrivers
import com.winlator.core.Arm64EcRuntime
import com.winlator.core.EnvVars
import com.winlator.core.NativeRuntime
import com.winlator.core.PerGameLaunch
import com.winlator.core.RuntimeDiagnostics
import com.winlator.core.RuntimeLaunchDiagnostics
import com.winlator.core.RuntimeProcessProbe
import com.winlator.core.WineLaunchPaths
import com.winlator.xenvironment.RootFS
import dev.aura.console.R
import dev.aura.console.runtime.DependencyKind
import dev.aura.console.runtime.GameActivity
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * onStabilityChanged is handed only to SessionManager; the controller's own stability flag comes
 * from prefs and setStabilityMode.
 */
class RuntimeController(
    private val appContext: Context,
    private val gameRepository: GameRepository,
    onStabilityChanged: (Boolean) -> Unit = {},
) {
    // Source of the active session and per-game launch state; most launch and initialization paths
    // refuse to proceed, or skip work, while its activeSession is non-null.
    val sessionManager = GameSessionHolder(onStabilityChanged)

    val containerHelper = VulkanDriverManager(appContext)
    val launchHelper = ContainerSetup(appContext)
    val envHelper = GameOptionsResolver(appContext)
    val shortcutHelper = RuntimeTuningStore(appContext)
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("aurora-runtime", Context.MODE_PRIVATE)

    // Falls back to the older "gtfoLowMemory" key only while "stabilityMode" has never been
    // written, so a device with just the old key set starts with stability mode on.
    private val _stabilityMode: MutableStateFlow<Boolean> =
        MutableStateFlow(prefs.getBoolean("stabilityMode", prefs.getBoolean("gtfoLowMemory", false)))
    val stabilityMode: StateFlow<Boolean> = _stabilityMode.asStateFlow()

    // launchGame uses this value as the default for startupDebug when the caller passes none.
    private val _startupDebugMode = MutableStateFlow(prefs.getBoolean("startupDebugMode", false))
    val startupDebugMode: StateFlow<Boolean> = _startupDebugMode.asStateFlow()

    // One InstallerSpec per DependencyKind, each built on its first use so a package that fails
    // its checks stops only its own download, all downloading into the same runtime-installers
    // folder under filesDir. The cache folder is chosen per kind:
    // Steam client and Ubisoft Connect get their own, and every other kind shares "vc-mfc-setup",
    // so their cached files differ only by installer file name.
    private val installers: Map<DependencyKind, Lazy<InstallerSpec>> by lazy {
        DependencyKind.entries
            .associateWith { kind -> lazy {
                val cacheName = when (kind) {
                    DependencyKind.STEAM_CLIENT -> "steam-setup"
                    DependencyKind.UBISOFT_CONNECT -> "ubisoft-setup"
                    else -> "vc-mfc-setup"
                }
                InstallerSpec(
                    File(appContext.filesDir, "runtime-installers"),
                    kind.installer,
                    cacheFile = File(File(appContext.cacheDir, cacheName), kind.installer.filename),
                )
            } }
    }
    // Null when no launch is being prepared; launchGame moves it through SCANNING, DOWNLOADING and
    // VERIFYING and always resets it to null when it returns or throws.
    private val _installState = MutableStateFlow<DependencyProgress?>(null)
    val installState: StateFlow<DependencyProgress?> = _installState.asStateFlow()
    private val launchTracker = GameSessionHolder2()
    // Non-null only after commitLaunch has tracked a launch that carried a dependency status;
    // checkPendingDiagnostics and pendingDependencyResult read it to decide what to do after an
    // installer run.
    val sessionFlow: StateFlow<PendingDependencyLaunch?> = launchTracker.session
    // Serializes only initializeRuntime; launch preparation and commit use
    // VulkanDriverManager.launchLock instead.
    private val launchMutex = Mutex()
    // The ready flag here gates fresh launches in launchBlockedFor, and a ready state stops
    // initializeRuntime from rerunning during a session.
    private val _progress = MutableStateFlow(RuntimeState())
    val progress: StateFlow<RuntimeState> = _progress.asStateFlow()
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    // Always replaces progress with an error state carrying the user message. With runtime
    // diagnostics off nothing else is kept; with them on, the failure is logged and a text report
    // with device, ABIs, page size, stage and stack trace is attached for copying.
    private fun reportInitError(error: Throwable, message: String) {
        if (!RuntimeDiagnostics.enabled(appContext)) {
            _progress.value = RuntimeState(stage = "初始化未完成", error = message)
            return
        }
        // Read before progress is overwritten, so the stage is the step message that was showing
        // when the error happened.
        val stage = _progress.value.stage
        // A failing sysconf call is mapped to -1 so the report is still built.
        val pageSize = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrDefault(-1L)
        val detail = buildString {
            appendLine("Aura 0.1.83")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}")
            appendLine("ABI: ${Build.SUPPORTED_ABIS.joinToString()}; page size: $pageSize")
            appendLine("Stage: $stage")
            // The stack trace is cut to 12,000 characters to bound the report size.
            append(error.stackTraceToString().take(12_000))
        }
        Log.e("AuraRuntime", "Initialization failed at $stage", error)
        _progress.value = RuntimeState(stage = "初始化未完成", error = message, diagnostic = detail)
    }

    // The drives value is passed through as given; the finders below pass "D:" plus a folder path,
    // so that folder appears in Wine as drive D. Screen size and audio driver are fixed, and the
    // graphics driver is the device default.
    fun createGameJson(name: String, drives: String): JSONObject = JSONObject()
        .put("name", name).put("screenSize", "1280x720").put("drives", drives)
        .put("graphicsDriver", GraphicsDrivers.getDefaultDriver(appContext))
        .put("wineVersion", "proton-11.0-2-arm64ec").put("audioDriver", "directaudio")

    // Reuses the preferred existing container; only when none is found does it create the "games"
    // folder and a new container mapping it to D:. A null result from createContainer becomes an
    // IllegalStateException.
    private fun findOrCreateGameContainer(manager: ContainerManager): Container {
        return LocalContainers.findPreferredContainer(manager.containers) ?: File(
            appContext.filesDir,
            "games",
        ).run {
            mkdirs()
            manager.createContainer(createGameJson("Aura", "D:$canonicalPath"))
                ?: error("创建游戏容器失败，请重试")
        }
    }

    // Picks the lowest-id local container; a new one is tagged through extraData with the local-v1
    // role and normalized by Arm64EcRuntime before it is returned. A failed creation throws
    // IllegalStateException with the localized message.
    fun findOrCreateLocalContainer(manager: ContainerManager): Container {
        return LocalContainers.findLowestIdLocal(manager.containers) ?: File(appContext.filesDir, "local-games").run {
            mkdirs()
            manager.createContainer(createGameJson("auralocal", "D:$canonicalPath")
                .put("extraData", JSONObject().put("auraContainerRole", "local-v1")))
                ?.also { Arm64EcRuntime.normalize(it) }
                ?: error(appContext.getString(R.string.aura_local_container_failed))
        }
    }

    // Returns a resume-only launch when this game already has a session, throws
    // LaunchBlockedException when another game runs or a session is closing, and returns null when
    // a fresh launch may go ahead. Callers return a non-null result as their final answer.
    fun launchBlockedFor(gameId: Int): PreparedGameLaunch? {
        val launchStatus = sessionManager.getSnapshot(gameId)
        return when (launchStatus.action) {
            LaunchPhase.RESUME -> {
                val active = requireNotNull(launchStatus.session)
                // SINGLE_TOP and REORDER_TO_FRONT bring the running GameActivity forward instead
                // of starting another; the active launch id makes commitLaunch take its path that
                // only checks the id is still current.
                val intent = Intent(appContext, GameActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("aura_resume_only", true)
                    .putExtra("aura_game_id", gameId)
                    .putExtra("aura_launch_id", active.launchId)
                // Diagnostics are empty because nothing new is prepared for a resume.
                PreparedGameLaunch(intent, "", active.launchId)
            }
            LaunchPhase.OTHER_GAME_RUNNING -> throw ConsoleStateException2(appContext.getString(R.string.aura_another_game_running))
            LaunchPhase.CLOSING -> throw ConsoleStateException2(appContext.getString(R.string.aura_game_session_closing))
            LaunchPhase.START -> {
                // A launch still recorded by RuntimeLaunchDiagnostics counts as closing even
                // though the session manager reports START.
                if (RuntimeLaunchDiagnostics.isActive(appContext)) throw ConsoleStateException2(appContext.getString(R.string.aura_game_session_closing))
                // Fresh launches also need initializeRuntime to have reached the ready state.
                if (!_progress.value.ready) error("请先完成运行环境初始化")
                null
            }
        }
    }

    // Builds a launch that runs a dependency installer inside the container instead of the game.
    // Steam client uses SteamClientLauncher, kinds with a managed package use
    // ManagedInstallLauncher, and the rest use FallbackLauncher. The installer's status file goes
    // both into the intent and into dependencyStatus, which commitLaunch tracks so
    // pendingDependencyResult can later read the outcome.
    fun buildDependencyLaunch(
        container: Container,
        wrapper: File,
        request: GameLaunchRequest,
        dependency: DependencyKind,
    ): PreparedGameLaunch {
        val extra = if (dependency == DependencyKind.STEAM_CLIENT) {
            SteamSetupManager.INSTANCE.createInstallerJob(container.rootDir, wrapper)
        } else {
            dependency.architecture?.let {
                VcRuntimeInstaller.INSTANCE.installRuntime(container.rootDir, wrapper,
                    it, RuntimeDiagnostics.enabled(appContext),
                )
            } ?: UbisoftSetupScript.INSTANCE.createTask(container.rootDir, wrapper)
        }
        val package_ = extra.command
        val execPath = package_.path
        val args = extra.arguments
        WineLaunchPaths.startArguments(
            execPath,
            container.rootDir,
            container.drivesIterator(),
            args,
        )
        // Drivers are synced before describe, so the setup description reflects the container
        // after the sync.
        ComponentInstaller.upgradeDxWrapperVersions(appContext, container)
        val setupDiag = containerHelper.getDriverLabel(container)
        val launchIntent = Intent(appContext, GameActivity::class.java)
            .putExtra("container_id", container.id)
            .putExtra("exec_path", package_.path)
            .putExtra("aura_game_id", request.game.id)
            .putExtra("aura_game_name", request.game.name.take(200))
            .putExtra("aura_exec_args", args)
            .putExtra("aura_stability_mode", false)
            .putExtra("aura_startup_debug", false)
            .putExtra("aura_ubisoft_setup_status", extra.status.path)
            .putExtra("aura_dependency_kind", dependency.name)
            .putExtra("aura_dependency_attempt", request.attempts[dependency] ?: 1)
        shortcutHelper.applyToIntent(launchIntent)
        val dependencyName = dependency.name
        val id = container.id
        val version = request.attempts[dependency] ?: 1
        // Only kinds with a managed package add the version suffix to the trace line.
        val versionSuffix = dependency.architecture?.let { "; version=14.44.35211.0" }.orEmpty()
        // The trace ends with "attempt=N/3"; for example attempts of {UBISOFT_CONNECT: 2} produces
        // attempt=2/3, and an empty map produces attempt=1/3.
        return PreparedGameLaunch(
            launchIntent,
            "$setupDiag\nGAME_DEPENDENCY_V1 dependency=$dependencyName; container=$id; action=INSTALL\nDEPENDENCY_SETUP=SHA256_VERIFIED; INSTALLATION=QUEUED; attempt=$version/3$versionSuffix",
            dependencyStatus = PendingDependencyLaunch(request, container.id, extra.status, dependency = dependency),
        )
    }

    // Runs prepareLaunch once. If it throws ContainerMismatchException, the missing dependency's
    // installer is downloaded with retries while progress is published, then prepareLaunch runs
    // again with that file and the exception's container id to build the installer launch.
    // Verification and I/O failures are rethrown as UbisoftClientException with a formatted
    // message naming the dependency.
    suspend fun launchGame(
        game: GameItem,
        executablePath: String = game.executablePath,
        startupDebug: Boolean = _startupDebugMode.value,
        attempts: Map<DependencyKind, Int> = emptyMap(),
        preferredDependency: DependencyKind? = null,
    ): PreparedGameLaunch {
        // Captured here so the checkCancelled lambda passed to the non-suspending prepareLaunch
        // can check this coroutine's cancellation.
        val context = coroutineContext
        try {
            _installState.value = DependencyProgress(InstallStage.SCANNING)
            // A retry, marked by a non-empty attempts map, waits one second before scanning.
            if (attempts.isNotEmpty()) delay(1000L)
            // Local games refresh their install records only while no session is running.
            if (game.isLocal && sessionManager.state.value == null && !RuntimeLaunchDiagnostics.isActive(appContext)) {
                gameRepository.localLibrary.refresh()
            }
            return try {
                prepareLaunch(
                    game,
                    executablePath,
                    startupDebug,
                    attempts = attempts,
                    preferredDependency = preferredDependency,
                ) { context.ensureActive() }
            } catch (missing: ConsoleRuntimeException) {
                val dependency = missing.consoleRuntime
                _installState.value = DependencyProgress(InstallStage.DOWNLOADING, dependency)
                val installer = try {
                    // DownloadRetry calls the first lambda with each attempt number to reset the
                    // progress shown, and the second to do the download; byte progress is reported
                    // together with the current attempt.
                    DependencyRetry.retryWithBackoff({ attempt ->
                        _installState.value = DependencyProgress(InstallStage.DOWNLOADING, dependency, attempt = attempt)
                    }) { attempt ->
                        installers.getValue(dependency).value.download { progress ->
                            _installState.value = DependencyProgress(InstallStage.DOWNLOADING, dependency, progress.percent, attempt)
                        }
                    }
                } catch (error: ClientInstallerVerificationException) {
                    throw ConsoleStateException(
                        ErrorMessages.INSTANCE.formatRetryMessage(appContext, ErrorMessages.INSTANCE.verificationFailedMessage(appContext, dependency)),
                        error,
                        dependency,
                    )
                } catch (error: IOException) {
                    throw ConsoleStateException(
                        ErrorMessages.INSTANCE.formatRetryMessage(appContext, ErrorMessages.INSTANCE.downloadFailedMessage(appContext, dependency, error)),
                        error,
                        dependency,
                    )
                }
                // Cancellation is checked after the download so a cancelled launch does not go on
                // to take the launch lock.
                coroutineContext.ensureActive()
                _installState.value = DependencyProgress(InstallStage.VERIFYING, dependency)
                // With an installer file and expected container id set, this pass either builds
                // the installer launch or throws if the container changed or a different
                // dependency is now the missing one.
                prepareLaunch(
                    game,
                    executablePath,
                    startupDebug,
                    installer,
                    missing.errorCode,
                    dependency,
                    attempts,
                    preferredDependency,
                ) { context.ensureActive() }
            }
        } finally {
            // Cleared on every exit, including thrown errors and cancellation, so the UI never
            // keeps a stale download state.
            _installState.value = null
        }
    }

    // Holds VulkanDriverManager.launchLock for the whole preparation, the same lock taken by
    // commitLaunch, pendingDependencyResult and openUbisoftWaitTrace. Without installerFile a
    // missing dependency throws ContainerMismatchException; with one it returns the installer
    // launch; with nothing missing it returns the game launch and its diagnostics.
    fun prepareLaunch(
        game: GameItem,
        executablePath: String,
        startupDebug: Boolean,
        installerFile: File? = null,
        expectedContainerId: Int? = null,
        dependency: DependencyKind? = null,
        attempts: Map<DependencyKind, Int> = emptyMap(),
        preferredDependency: DependencyKind? = null,
        checkCancelled: () -> Unit = {},
    ): PreparedGameLaunch = synchronized(VulkanDriverManager.launchLock) {
        checkCancelled()
        launchBlockedFor(game.id)?.let { return@synchronized it }
        // Only local games have stored install records; a ready record counts as installed even
        // when the repository says otherwise.
        val persisted = if (game.isLocal) gameRepository.localLibrary.find(game.id) else null
        if (!gameRepository.isInstalled(game.id) && (persisted == null || !persisted.isReady)) {
            error("游戏尚未完成安装")
        }
        val manager = ContainerManager(appContext)
        val container = if (game.isLocal) findOrCreateLocalContainer(manager)
            else findOrCreateGameContainer(manager)
        // A container install recorded against another container cannot be started from the one
        // chosen now.
        if (persisted?.isContainerInstall == true && persisted.containerId != container.id) {
            error(appContext.getString(R.string.aura_local_legacy_installation))
        }
        // Container installs resolve inside the container root; all others inside the repository's
        // game directory.
        val root = if (persisted?.isContainerInstall == true) container.rootDir
            else gameRepository.gameDirectory(game.id)
        // The stored executable is used only when the game opts in, its record is not ready, and
        // the caller kept the default path. For example, default "game.exe" with stored
        // "bin/game.exe" resolves bin/game.exe, while a caller-chosen "tools/x.exe" is kept.
        val startupTarget = if (game.usesStoredExecutable && persisted?.isReady != true && executablePath == game.executablePath)
            persisted?.executablePath ?: executablePath else executablePath
        val executable = findExecutable(
            root,
            startupTarget,
        )
        // Only set on the second pass; if the container changed while downloading, the installer
        // is not run into a different container.
        if (expectedContainerId != null && expectedContainerId != container.id) {
            throw ConsoleStateException(
                appContext.getString(R.string.aura_ubisoft_container_missing),
                source = dependency ?: DependencyKind.UBISOFT_CONNECT,
            )
        }
        val launch = Intent(appContext, GameActivity::class.java)
            .putExtra("container_id", container.id).putExtra("exec_path", executable.absolutePath)
            .putExtra("aura_game_id", game.id)
            .putExtra("aura_game_name", game.name.take(200))
            .putExtra("aura_exec_args", game.launchArguments)
            .putExtra("aura_startup_debug", startupDebug || persisted?.isReady == true)
        // The resolved per-game options feed dependency detection, the executable description and
        // the Steam session line of the diagnostics.
        val options = envHelper.resolve(
            launch,
            game.id,
            executable.absolutePath,
            stabilityMode.value,
            persisted?.isReady == true,
        )
        // Ready local installs skip dependency detection, so no installer is ever requested for
        // them.
        val additional = if (persisted?.isReady == true) {
            emptySet()
        } else {
            InstalledDependencyDetector.detectDependencies(game, executable, root, options, checkCancelled)
        }
        // Each candidate is checked against the chosen container; preferredDependency is passed
        // along to pick which missing kind comes first.
        val missing = InstalledDependencyDetector.pickPreferred(additional, preferredDependency) { kind ->
            isDependencyInstalled(container, kind)
        }
        if (missing != null) {
            // First pass: signals launchGame to download this dependency's installer.
            if (installerFile == null) throw ConsoleRuntimeException(container.id, missing)
            // Second pass, but the missing kind is no longer the one whose installer was
            // downloaded.
            if (dependency != missing) {
                throw ConsoleStateException(
                    ErrorMessages.INSTANCE.installFailedMessage(appContext, missing),
                    source = missing,
                )
            }
            checkCancelled()
            // IOException from building the installer launch becomes a storage message and
            // IllegalStateException a missing-dependency message, both tied to the missing kind;
            // anything else propagates unchanged.
            return@synchronized runCatching {
                buildDependencyLaunch(
                    container,
                    installerFile,
                    GameLaunchRequest(game, executablePath, startupDebug, attempts).withAttempt(missing),
                    missing,
                )
            }.getOrElse { error ->
                when (error) {
                    is IOException -> throw ConsoleStateException(
                        appContext.getString(R.string.aura_ubisoft_download_storage),
                        error,
                        missing,
                    )
                    is IllegalStateException ->
                        throw ConsoleStateException(ErrorMessages.INSTANCE.installFailedMessage(appContext, missing), error, missing)
                    else -> throw error
                }
            }
        }
        val prepared = run {
            val drives = container.drivesIterator().toList()
            // The identity check relies on withGameDirectory returning the same list when no drive
            // change is needed, so the container is rewritten only when the drives actually
            // differ.
            val alignedDrives = WineLaunchPaths.withGameDirectory(
                drives,
                File(appContext.filesDir, if (game.isLocal) "local-games" else "games"),
            )
            val activeContainer = if (alignedDrives === drives) container else {
                // Drives are stored as "letter:path" entries joined with no separator. After
                // saving, the container is reloaded by id so later steps use the stored state.
                container.drives = alignedDrives.joinToString(separator = "") { "${it.letter}:${it.path}" }
                container.saveData()
                ContainerManager(appContext).getContainerById(container.id)
                    ?: error("无法保存游戏容器盘符")
            }
            val execPath = executable.absolutePath
            val containerRoot = activeContainer.rootDir
            val driveList = activeContainer.drivesIterator()
            WineLaunchPaths.startArguments(execPath, containerRoot, driveList, game.launchArguments)
            val enabledDependencies = additional
            val steamExecutable = if (enabledDependencies.contains(DependencyKind.STEAM_CLIENT)) {
                // When the Steam client is required, its executable must be found in the container
                // or requireNotNull throws.
                requireNotNull(SteamSetupManager.INSTANCE.findCompatibleExecutable(activeContainer.rootDir))
            } else null
            val launchArgs = SteamAppIdWriter.writeAppId(game, executable, root)
            ComponentInstaller.upgradeDxWrapperVersions(appContext, activeContainer)
            val setupDiag = containerHelper.getDriverLabel(activeContainer)
            if (steamExecutable != null) {
                // The pair's first file is passed as the bootstrap path and its second as the
                // status path.
                val bootstrap = SteamSessionLauncher.prepareSessionFiles(appContext, activeContainer.rootDir)
                launch.putExtra("aura_steam_executable", steamExecutable.path)
                    .putExtra("aura_steam_bootstrap", bootstrap.first.path)
                    .putExtra("aura_steam_status", bootstrap.second.path)
            }
            if (additional.contains(DependencyKind.UBISOFT_CONNECT)) {
                // Builds a drive letter to folder map for the client search; if no client is found
                // the launch goes ahead without the extra.
                val roots = activeContainer.drivesIterator()
                    .associate { it.letter to File(it.path) }
                UbisoftLauncherLocator.findLauncher(activeContainer.rootDir, roots)?.let {
                    launch.putExtra("aura_ubisoft_client_executable", it.executable.absolutePath)
                }
            }
            shortcutHelper.applyToIntent(launch)
            // Only ready stored installs prepare a local install record, which commitLaunch
            // applies to the container just before starting.
            val emulatorDiagnostics = if (persisted?.isReady == true) {
                LocalInstallStore.prepare(container, game.id)
            } else null
            // The executable description is computed only when no local install record was
            // prepared.
            val machine = if (emulatorDiagnostics == null) LowAddressPatcher2.describePatch(
                executable,
                options.southParkLowVa,
                checkCancelled,
            ) else null
            // Diagnostics join the setup description, per-game options, optional executable
            // description, the container line, a READY line per enabled dependency, a Steam
            // session line and the launch-argument line. The Steam line says client then game when
            // the Steam client runs, direct game when a non-local game's settings skip the client,
            // and is empty otherwise.
            PreparedGameLaunch(
                launch,
                "$setupDiag\n${PerGameLaunch.diagnostic(options)}" +
                    (machine?.let { "\n$it" }.orEmpty()) +
                    "\nGAME_CONTAINER_V1 platform=${if (game.isLocal) "LOCAL" else "STEAM"}; container=${container.id}; role=${if (game.isLocal) "LOCAL_DEDICATED" else "STEAM_GAMES"}" +
                    (enabledDependencies.takeIf { it.isNotEmpty() }?.joinToString(separator = "") {
                        dependencyTrace(container, it)
                    }.orEmpty()) +
                    (if (steamExecutable != null) "\nSTEAM_GAME_SESSION_V1 order=CLIENT_THEN_GAME; account=OFFICIAL_CLIENT; manifest=WIN64_REQUESTED; package_refresh=false; update=NORMAL; readiness=LIVE_CLIENT_IPC" else if (!game.isLocal && options.skipSteamClient) "\nSTEAM_GAME_SESSION_V1 order=DIRECT_GAME; reason=PER_GAME_SETTING; HOST_CLIENT_START=NO" else "") +
                    (launchArgs?.let { "\n" + it.formatLaunchLog(steamExecutable != null) }.orEmpty()),
                localInstall = emulatorDiagnostics,
            )
        }
        prepared
    }

    private fun dependencyTrace(container: Container, dependency: DependencyKind): CharSequence =
        "\nGAME_DEPENDENCY_V1 dependency=${dependency.name}; container=${container.id}; action=READY"

    private fun isDependencyInstalled(container: Container, dependency: DependencyKind): Boolean =
        InstalledDependencyDetector.isDependencyInstalled(container, dependency)

    // Runs on the IO dispatcher under launchMutex, so overlapping calls run one after another.
    // Each step publishes a message and a fraction, ending at 1f and ready. Failures other than
    // cancellation end in reportInitError, so callers learn of them through progress rather than
    // an exception.
    suspend fun initializeRuntime(): Unit = withContext(Dispatchers.IO) {
        launchMutex.withLock {
            // Leave a ready runtime alone while a game session is running.
            if (_progress.value.ready && (sessionManager.state.value != null || RuntimeLaunchDiagnostics.isActive(appContext))) return@withContext
            _progress.value = RuntimeState(stage = "检查设备与内置运行环境")
            try {
                // Only arm64-v8a devices are supported; other ABIs fail here with the first error
                // message.
                if (!Build.SUPPORTED_ABIS.contains("arm64-v8a")) error("内置 Winlator 需要 ARM64 设备")
                _progress.value = RuntimeState(stage = "读取内置运行组件")
                NativeRuntime.configure(appContext)
                Arm64EcRuntime.install(appContext)
                _progress.value = RuntimeState(
                    0.82f,
                    "校验 ARM64EC 运行库链接",
                )
                NativeRuntime.repairInstalledLinks()
                _progress.value = RuntimeState(0.84f, "创建游戏容器")
                val manager = ContainerManager(appContext)
                val container = findOrCreateGameContainer(manager)
                // Every container, not only the game container, is migrated and normalized on each
                // initialization.
                for (item in manager.containers) {
                    LocalContainers.migrateLegacyName(item)
                    Arm64EcRuntime.normalize(item)
                }
                _progress.value = RuntimeState(0.92f, "检查 Vulkan 驱动设置")
                containerHelper.selectDriver(container)
                launchHelper.apply(container)

                _progress.value = RuntimeState(0.94f, "验证原生加载器")
                NativeRuntime.verifyInstalledFiles()
                Arm64EcRuntime.verify(appContext)
                val rootDir = RootFS.find(appContext).rootDir
                val wine = File(rootDir, "opt/wine/bin/wine").path
                // Runs "wine --version" from the rootfs with the ARM64EC environment and a 10,000
                // ms limit; initialization succeeds only when the probe result starts with
                // "status=0;".
                val probe = RuntimeProcessProbe.run(
                    arrayOf(wine, "--version"),
                    Arm64EcRuntime.environment(appContext, EnvVars()),
                    rootDir,
                    10_000L,
                )
                if (!probe.startsWith("status=0;")) {
                    error("ARM64EC Wine 加载器启动失败：$probe")
                }
                _progress.value = RuntimeState(1f, "准备就绪", true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: LinkageError) {
                reportInitError(error, "运行组件加载失败，请复制诊断信息并更新修复版本")
            } catch (error: Exception) {
                reportInitError(error, error.message ?: "初始化失败，请重试")
            }
        }
    }

    // Acknowledges the stored report so a later checkPendingDiagnostics does not surface it again.
    fun dismissPendingReport() {
        RuntimeLaunchDiagnostics.acknowledge(appContext)
        _status.value = null
    }

    // If a dependency launch is pending and the stored report comes from an installer run (it
    // carries the GAME_DEPENDENCY_V1 marker), the report is acknowledged without being shown;
    // otherwise status shows the report, or null when there is none.
    suspend fun checkPendingDiagnostics(): Unit = withContext(Dispatchers.IO) {
        val pending = RuntimeLaunchDiagnostics.pendingReport(appContext)
        if (sessionFlow.value != null && pending?.contains("GAME_DEPENDENCY_V1") == true) {
            RuntimeLaunchDiagnostics.acknowledge(appContext)
            _status.value = null
        } else {
            _status.value = pending
        }
    }

    fun setStabilityMode(value: Boolean) {
        // Only the new key is written; once it exists the legacy key no longer affects the
        // starting value.
        prefs.edit { putBoolean("stabilityMode", value) }
        _stabilityMode.value = value
    }

    fun setStartupDebugMode(value: Boolean) {
        // The flag is kept by RuntimeDiagnostics, which reportInitError, buildDependencyLaunch and
        // openUbisoftWaitTrace consult.
        RuntimeDiagnostics.setEnabled(appContext, value)
        _startupDebugMode.value = value
    }

    // Debug-only launch that opens the Ubisoft client in desktop mode inside an existing
    // container, using game id -2, so launchBlockedFor applies the usual session rules to that id.
    fun openUbisoftWaitTrace(containerId: Int): PreparedGameLaunch = synchronized(VulkanDriverManager.launchLock) {
        if (!RuntimeDiagnostics.enabled(appContext)) error(appContext.getString(R.string.aura_debug_required))
        launchBlockedFor(-2)?.let { return@synchronized it }
        val container = ContainerManager(appContext).getContainerById(containerId)
            ?: error(appContext.getString(R.string.aura_ubisoft_container_missing))
        val drives = container.drivesIterator().associate { it.letter to File(it.path) }
        val launcher = UbisoftLauncherLocator.findLauncher(container.rootDir, drives)
            ?: error(appContext.getString(R.string.aura_trace_no_client))
        // Prefers a file named upc.exe, matched case-insensitively, next to the located client;
        // otherwise the located executable is used.
        val executable = launcher.executable.parentFile?.listFiles()
            ?.firstOrNull { it.name.equals("upc.exe", true) && it.isFile }
            ?: launcher.executable
        val parameters = "-upc_desktop_mode"
        WineLaunchPaths.startArguments(executable.path, container.rootDir, container.drivesIterator(), parameters)
        ComponentInstaller.upgradeDxWrapperVersions(appContext, container)
        val setupDiag = containerHelper.getDriverLabel(container)
        val intent = Intent(appContext, GameActivity::class.java)
            .putExtra("container_id", container.id)
            .putExtra("exec_path", executable.path)
            .putExtra("aura_exec_args", parameters)
            .putExtra("aura_game_id", -2)
            .putExtra("aura_game_name", appContext.getString(R.string.aura_trace_title))
            .putExtra("aura_startup_debug", true)
            .putExtra("aura_ubisoft_wait_trace", true)
            .putExtra("aura_ubisoft_client_executable", executable.path)
        shortcutHelper.applyToIntent(intent)
        PreparedGameLaunch(
            intent,
            "$setupDiag\nUBISOFT_WAIT_TRACE_V1 state=PREPARED; container=${container.id}",
        )
    }

    // Imports a user-picked installer through the same InstallerSpec used for downloads, with no
    // progress reporting. A null stream becomes an IOException, so it gets the download-failed
    // message; cancellation passes through unchanged.
    suspend fun installDependencyFromUri(dependency: DependencyKind, uri: Uri) {
        try {
            val spec = installers.getValue(dependency).value
            spec.importFrom(
                { appContext.contentResolver.openInputStream(uri) ?: throw IOException("No installer stream") },
                { },
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: ClientInstallerVerificationException) {
            throw ConsoleStateException(ErrorMessages.INSTANCE.verificationFailedMessage(appContext, dependency), error, dependency)
        } catch (error: IOException) {
            throw ConsoleStateException(ErrorMessages.INSTANCE.downloadFailedMessage(appContext, dependency, error), error, dependency)
        }
    }

    // Returns null while no dependency launch is pending or any session is still running or
    // recorded. Otherwise it reads the installer status file: CANCELLED gives a cancelled result;
    // else completion comes from DependencyResolver.isComplete. Retry is allowed only when the
    // container still matches its role, the dependency is incomplete and DownloadRetry accepts the
    // attempt count; a message is set only when neither completion nor retry applies.
    fun pendingDependencyResult(): DependencyResume? = synchronized(VulkanDriverManager.launchLock) {
        val pending = sessionFlow.value
        if (pending == null || sessionManager.state.value != null ||
            RuntimeLaunchDiagnostics.isActive(appContext)
        ) {
            null
        } else {
            val setupState = SetupFiles.readSetupStatus(pending.status)
            if (setupState == "CANCELLED") {
                DependencyResume(pending.request, cancelled = true, dependency = pending.dependency)
            } else {
                val container = ContainerManager(appContext).getContainerById(pending.containerId)
                // The container must still exist and still match the local or game role of the
                // pending request.
                val containerMatches = container != null &&
                    LocalContainers.matches(container, pending.request.game.isLocal)
                val installed = containerMatches && container != null &&
                    InstalledDependencyDetector.isDependencyInstalled(container, pending.dependency)
                val complete = InstalledDependencyDetector.isInstalledStatus(setupState, installed)
                val canRetry = containerMatches && !complete &&
                    DependencyRetry.isRetryableAttempt(pending.request.attempts[pending.dependency] ?: 1)
                val message = if (!complete && !canRetry) {
                    if (!containerMatches) {
                        appContext.getString(R.string.aura_ubisoft_container_missing)
                    } else {
                        ErrorMessages.INSTANCE.formatRetryMessage(appContext, ErrorMessages.INSTANCE.installFailedMessage(appContext, pending.dependency))
                    }
                } else null
                DependencyResume(pending.request, message, dependency = pending.dependency, retry = canRetry)
            }
        }
    }

    // Delegates to the tracker; the Boolean is its result for that launch id.
    fun completeLaunch(launchId: String): Boolean = launchTracker.clearIfMatches(launchId)

    fun clearPendingLaunch() {
        launchTracker.clear()
    }

    // A launch that already carries a launch id is a resume and is only checked to still be
    // current. A new launch is refused while any session runs or the game has a pending update;
    // otherwise any local install record is applied, a diagnostics record is begun to obtain a new
    // launch id, the diagnostics text stored, the dependency status tracked, and the id added to
    // the intent.
    fun commitLaunch(launch: PreparedGameLaunch): Intent = synchronized(VulkanDriverManager.launchLock) {
        var intent = launch.intent
        val launchId = launch.launchId
        if (launchId != null) {
            if (!sessionManager.isActiveFor(intent.getIntExtra("aura_game_id", 0), launchId)) {
                throw ConsoleStateException2(appContext.getString(R.string.aura_game_session_ended))
            }
            return@synchronized intent
        }
        if (sessionManager.state.value != null || RuntimeLaunchDiagnostics.isActive(appContext)) {
            throw ConsoleStateException2(appContext.getString(R.string.aura_another_game_running))
        }
        if (gameRepository.isUpdatePending(intent.getIntExtra("aura_game_id", 0))) {
            error(appContext.getString(R.string.aura_game_update_pending))
        }
        launch.localInstall?.let { install ->
            val container = ContainerManager(appContext).getContainerById(install.containerId)
                ?: error(appContext.getString(R.string.aura_local_container_failed))
            LocalInstallStore.apply(container, install)
        }
        // Missing extras read as 0 for both the game id and the container id.
        val newLaunchId = RuntimeLaunchDiagnostics.begin(
            appContext,
            intent.getIntExtra("aura_game_id", 0),
            intent.getIntExtra("container_id", 0),
        )
        RuntimeLaunchDiagnostics.detail(appContext, launch.diagnostics)
        launchTracker.update(launch.dependencyStatus, newLaunchId)
        intent = intent.putExtra("aura_launch_id", newLaunchId)
        intent
    }

    // Lists up to 100 .exe files, matched case-insensitively and at most 12 levels deep, as
    // forward-slash paths relative to the game root. Container installs search only the folder
    // holding the stored executable but still report paths relative to the container root. A
    // missing or non-local container gives an empty list.
    fun listExecutables(gameId: Int): List<String> {
        val persisted = if (ExecutableFinder.isOversized(gameId)) gameRepository.localLibrary.find(gameId) else null
        val rootDir: File = if (persisted != null && persisted.isContainerInstall) {
            val manager = ContainerManager(appContext)
            // A container install record without a container id makes requireNotNull throw.
            val container = manager.getContainerById(requireNotNull(persisted.containerId))
                ?: return emptyList()
            container.takeIf { LocalContainers.isLocal(it) }?.rootDir ?: return emptyList()
        } else {
            gameRepository.gameDirectory(gameId)
        }
        val searchRoot: File = if (persisted != null && persisted.isContainerInstall) {
            SafePathResolver.resolveInside(rootDir, persisted.executablePath).parentFile
        } else {
            rootDir
        }
        // Symbolic links are not followed so the scan stays inside the game folder.
        return searchRoot.walkTopDown()
            .maxDepth(12)
            .onEnter { !Files.isSymbolicLink(it.toPath()) }
            .filter { it.isFile && it.extension.equals("exe", true) }
            .take(100)
            .map { it.relativeTo(rootDir).invariantSeparatorsPath }
            .toList()
    }
}
