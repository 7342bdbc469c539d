package aura.obfuscated

import android.os.SystemClock
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient
import `in`.dragonbra.javasteam.rpc.service.Player
import `in`.dragonbra.javasteam.steam.authentication.AuthSession
import `in`.dragonbra.javasteam.steam.authentication.AuthSessionDetails
import `in`.dragonbra.javasteam.steam.authentication.AuthenticationException
import `in`.dragonbra.javasteam.steam.authentication.QrAuthSession
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends
import `in`.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails
import `in`.dragonbra.javasteam.steam.handlers.steamuser.SteamUser
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.types.KeyValue
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** The lambdas split out of the session controller (PromptCodeRequester, StatePoller...) name it so. */
typealias SteamGateway = SteamSessionController

// Sign-in prompts (QR, code, approval) stay open for three minutes.
private const val LOGIN_TIMEOUT_MS = 180_000L

/** Whole seconds left until this SystemClock.elapsedRealtime deadline, never below zero. */
fun Long.toRemainingSeconds(): Int = ((this - SystemClock.elapsedRealtime() + 999L) / 1000L).coerceAtLeast(0L).toInt()

/**
 * The one Steam connection of the app: sign-in (password with Steam Guard, or QR), the saved
 * session, the profile, the owned games and the licence and product info requests of downloads.
 * gameRunning is true while one of the app's activities is started (foreground).
 */
class SteamSessionController(
    private val sessionStore: SessionStore,
    private val installer: GameInstaller,
    private val gameRunning: MutableStateFlow<Boolean>,
    private val profileStore: ProfileStore,
) {
    val client = SteamClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectionLock = Mutex()
    private val diagnostics = LoginDiagnostics()
    private val retry = ConnectionRetry()

    internal val stateFlow = MutableStateFlow<PairingState>(PairingState.SignedOut)
    val pairingState: StateFlow<PairingState> = stateFlow.asStateFlow()

    /** The Steam Guard code the prompt waits for; completed by submitGuardCode. */
    @Volatile internal var pendingFuture: CompletableFuture<String>? = null

    private val profileFlow = MutableStateFlow(SteamProfile(steamId = 0))
    val profile: StateFlow<SteamProfile> = profileFlow.asStateFlow()

    // False until the saved session has been looked at once.
    private val readyFlow = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = readyFlow.asStateFlow()

    private val gamesFlow = MutableStateFlow<List<Game>>(emptyList())
    val libraryGames: StateFlow<List<Game>> = gamesFlow.asStateFlow()
    val ownedGames: StateFlow<List<Game>> get() = libraryGames

    private val pendingFlow = MutableStateFlow(false)
    val loginPending: StateFlow<Boolean> = pendingFlow.asStateFlow()

    /** The Steam Guard hint while a code is asked for, else null. */
    private val promptFlow = MutableStateFlow<String?>(null)
    val loginPrompt: StateFlow<String?> = promptFlow.asStateFlow()

    // True while a saved session is being signed in again.
    private val reconnectingFlow = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = reconnectingFlow.asStateFlow()

    @Volatile var currentSession: SteamSession? = null
        private set

    private var logonResult: Deferred<EResult> = CompletableDeferred(EResult.Invalid)

    @Volatile private var username = ""

    init {
        scope.launch { gameRunning.collect(VisibilityCollector(diagnostics)) }
        scope.launch {
            stateFlow.collect { state -> promptFlow.value = (state as? PairingState.Guard)?.hint }
        }
    }

    fun username(): String = username

    fun setUsername(value: String) {
        username = value
    }

    fun steamApps(): SteamApps = requireNotNull(client.getHandler(SteamApps::class.java))

    /** Signs in again with the saved session; a missing or unreadable one (deleted by SessionStore) leaves the login shown. */
    suspend fun restoreSession() {
        try {
            val saved = withContext(Dispatchers.IO) { sessionStore.loadSession() } ?: return
            username = saved.accountName
            reconnectingFlow.value = true
            stateFlow.value = PairingState.Connecting()
            try {
                signedIn(connectionLock.withLock { connectAndLogOn(saved) })
            } catch (e: CancellationException) {
                stateFlow.value = PairingState.SignedOut
                throw e
            } catch (e: AuthenticationException) {
                // The refresh token is no longer accepted: sign in anew.
                sessionStore.clearSession()
                currentSession = null
                stateFlow.value = PairingState.SignedOut
            } catch (e: Exception) {
                // Offline: keep the account and its cached library.
                currentSession = saved
                profileFlow.value = profileStore.loadProfile(saved.steamId)
                gamesFlow.value = installer.loadSnapshot(saved.steamId)
                stateFlow.value = PairingState.SignedIn(saved.accountName, saved.steamId, online = false)
            } finally {
                reconnectingFlow.value = false
            }
        } finally {
            readyFlow.value = true
        }
    }

    suspend fun login(username: String, password: String) {
        this.username = username
        signIn(SteamLoginStep.PASSWORD_REQUEST) {
            client.authentication.beginAuthSessionViaCredentials(
                AuthSessionDetails(username = username, password = password, deviceFriendlyName = DEVICE_NAME),
            ).await()
        }
    }

    /** A new QR code each call, so this also refreshes an expired one. */
    suspend fun loginWithQr() {
        signIn(SteamLoginStep.QR_REQUEST) {
            client.authentication.beginAuthSessionViaQR(AuthSessionDetails(deviceFriendlyName = DEVICE_NAME)).await()
        }
    }

    fun submitGuardCode(code: String) {
        pendingFuture?.complete(code.trim())
    }

    fun loginDiagnostics(): String = diagnostics.buildReport("Steam login")

    /** Called after the login job was cancelled; an unfinished sign-in returns to the login. */
    fun cancelLogin() {
        pendingFuture?.cancel(true)
        pendingFuture = null
        pendingFlow.value = false
        if (stateFlow.value !is PairingState.SignedIn) {
            diagnostics.clearState()
            stateFlow.value = PairingState.SignedOut
        }
    }

    /**
     * Signs out: unfinished downloads of the library are dropped (installed games stay), then the
     * saved session, profile and library snapshot are deleted.
     */
    suspend fun logout() {
        val session = currentSession
        for (game in gamesFlow.value) installer.cancelDownload(game.id)
        connectionLock.withLock {
            client.getHandler(SteamUser::class.java)?.logOff()
            client.disconnect()
            currentSession = null
            logonResult = CompletableDeferred(EResult.Invalid)
        }
        sessionStore.clearSession()
        if (session != null) {
            profileStore.deleteProfile(session.steamId)
            installer.deleteSnapshot(session.steamId)
        }
        gamesFlow.value = emptyList()
        profileFlow.value = SteamProfile(steamId = 0)
        diagnostics.clearState()
        stateFlow.value = PairingState.SignedOut
    }

    /** Connects again when the connection dropped and logs the current session back on. */
    suspend fun ensureConnected() {
        val session = currentSession ?: return
        connectionLock.withLock {
            if (!client.isConnected || client.steamID?.convertToUInt64() != session.steamId) {
                connectAndLogOn(session)
            }
        }
        val state = stateFlow.value
        if (state is PairingState.SignedIn && !state.online && state.id == session.steamId) {
            stateFlow.value = state.copy(online = true)
        }
    }

    suspend fun ensureLoggedIn() {
        ensureConnected()
        if (currentSession == null || client.steamID == null) throw IllegalStateException("Steam 未登录")
    }

    suspend fun requestEntitlements(): SteamContentEntitlements =
        PackageInfoCollector(currentSession?.steamId, LicenseSession(client, currentSession, logonResult)).invoke()

    suspend fun requestProductInfo(appId: Int): KeyValue {
        val answer = withTimeout(30_000L) { steamApps().picsGetProductInfo(listOf(PICSRequest(appId)), emptyList()).await() }
        return answer.results.firstNotNullOfOrNull { it.apps[appId] }?.keyValues
            ?: throw IllegalStateException("Steam 未返回应用 $appId 的信息")
    }

    suspend fun licenses(): SteamContentEntitlements {
        ensureLoggedIn()
        return requestEntitlements()
    }

    suspend fun productInfo(appId: Int): KeyValue {
        ensureLoggedIn()
        return requestProductInfo(appId)
    }

    /** Fetches the owned games and the profile; failures reach the caller. */
    suspend fun syncLibrary() {
        ensureLoggedIn()
        val session = currentSession ?: return
        val fetch = ownedGamesFetch(session.steamId, includeAppinfo = true)
        val games = retry.runWithRetry({ diagnostics.logTransition(SessionEvent.REQUEST_RETRY) }) {
            fetch.invoke()
        }.gamesList.map { Game(id = it.appid, name = it.name) }.sortedBy { it.name.lowercase() }
        // A sign-out or account switch during the fetch drops the answer.
        if (currentSession?.steamId != session.steamId) return
        installer.saveSnapshot(session.steamId, games)
        gamesFlow.value = games
        refreshProfile()
    }

    /** Like syncLibrary, but a failure keeps the library shown. */
    suspend fun refreshLibrary() {
        try {
            syncLibrary()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            diagnostics.recordException(e)
        }
    }

    suspend fun refreshProfile() {
        val session = currentSession ?: return
        val friends = client.getHandler(SteamFriends::class.java) ?: return
        val persona = runCatching { friends.requestPersona().await() }.getOrNull() ?: return
        val hash = AVATAR_HASH.find(persona.avatarUrl)?.value
            ?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
        val updated = profileFlow.value.takeIf { it.steamId == session.steamId }
            ?: profileStore.loadProfile(session.steamId)
        val next = updated.update(session.steamId, persona.name, hash)
        profileStore.saveProfile(next)
        if (currentSession?.steamId == session.steamId) profileFlow.value = next
    }

    /** Reads the current account's profile back from ProfileStore. */
    fun reloadLocalProfiles() {
        val session = currentSession ?: return
        profileFlow.value = profileStore.loadProfile(session.steamId)
    }

    /** Steam's play time of the owned game [appId], in minutes; null when the account doesn't own it. */
    suspend fun gameSize(appId: Int): Long? {
        ensureLoggedIn()
        return ownedGamesFetch(requireNotNull(currentSession).steamId, includeAppinfo = false).invoke()
            .gamesList.firstOrNull { it.appid == appId }?.playtimeForever?.toLong()
    }

    // The account's owned games, through the Player service; names only when [includeAppinfo].
    private fun ownedGamesFetch(steamId: Long, includeAppinfo: Boolean) = OwnedGamesFetch(
        requireNotNull(client.getHandler(Player::class.java)),
        SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Request.newBuilder().setSteamid(steamId).setIncludeAppinfo(includeAppinfo).build(),
    )

    private suspend fun signIn(step: SteamLoginStep, begin: suspend () -> AuthSession) {
        pendingFlow.value = true
        diagnostics.resetWithForeground(gameRunning.value)
        // A failure, or a cancellation from elsewhere, ends on the login with its report (an
        // expired QR code offers a new one); this coroutine's own cancellation passes on.
        runSafely(::endSignIn, { e ->
            if (e is TimeoutCancellationException) {
                diagnostics.recordException(e)
                stateFlow.value = if (step == SteamLoginStep.QR_REQUEST) {
                    PairingState.QrExpired(diagnostics.buildReport("Steam QR login").takeIf { it.isNotBlank() })
                } else {
                    diagnostics.buildFailure(e, "Steam login")
                }
            } else {
                stateFlow.value = diagnostics.buildFailure(e, "Steam login")
            }
        }) {
            val result = coroutineScope {
                stateFlow.value = PairingState.Connecting()
                diagnostics.phase = SteamLoginStep.CONNECT
                connectionLock.withLock {
                    if (!client.isConnected) withContext(Dispatchers.IO) { client.connect() }
                }
                diagnostics.phase = step
                val authSession = begin()
                diagnostics.logTransition(SessionEvent.SESSION_CREATED)
                val deadline = SystemClock.elapsedRealtime() + LOGIN_TIMEOUT_MS
                if (authSession is QrAuthSession) {
                    stateFlow.value = PairingState.Qr(authSession.challengeUrl, deadline.toRemainingSeconds())
                }
                val countdown = launch { StatePoller(this@SteamSessionController, deadline).invoke(this) }
                try {
                    diagnostics.phase = SteamLoginStep.CONFIRM
                    val poller = AuthPoller(
                        codeProvider = PromptCodeRequester(this@SteamSessionController, deadline),
                        onUnsupportedMethod = { method ->
                            // QR codes stay on screen; other approvals wait for the phone or the email.
                            if (authSession !is QrAuthSession && method != AuthApprovalMethod.NONE) {
                                val hint = if (method == AuthApprovalMethod.EMAIL_APPROVAL) "请在 Steam 邮件中确认本次登录" else "请在 Steam 手机应用中批准本次登录"
                                stateFlow.value = PairingState.Waiting(hint, deadline.toRemainingSeconds())
                            }
                        },
                        onCodeSubmitted = {
                            diagnostics.logTransition(SessionEvent.CODE_ACCEPTED)
                            stateFlow.value = PairingState.Connecting(SteamLoginStep.LOG_ON.label)
                        },
                        onCompleted = diagnostics::countPoll,
                    )
                    val wrapped = AuthSessionWrapper(SteamAuthSessionWrapper(authSession), retry) {
                        diagnostics.logTransition(SessionEvent.REQUEST_RETRY)
                    }
                    withTimeout(LOGIN_TIMEOUT_MS) { poller.pollForAuthResult(wrapped) }
                } finally {
                    countdown.cancel()
                }
            }
            diagnostics.logTransition(SessionEvent.APPROVAL_RECEIVED)
            diagnostics.phase = SteamLoginStep.LOG_ON
            stateFlow.value = PairingState.Connecting(SteamLoginStep.LOG_ON.label)
            val session = connectionLock.withLock {
                connectAndLogOn(SteamSession(accountName = result.accountName, refreshToken = result.refreshToken))
            }
            diagnostics.phase = SteamLoginStep.SAVE
            withContext(Dispatchers.IO) { sessionStore.saveSession(session) }
            diagnostics.logTransition(SessionEvent.SESSION_SAVED)
            diagnostics.snapshotFinishTime()
            username = session.accountName
            signedIn(session)
            endSignIn()
        }
    }

    private fun endSignIn() {
        pendingFuture = null
        pendingFlow.value = false
    }

    // Caller holds connectionLock. Returns the session with the logged-on steamId.
    private suspend fun connectAndLogOn(session: SteamSession): SteamSession {
        if (!client.isConnected) withContext(Dispatchers.IO) { client.connect() }
        val user = requireNotNull(client.getHandler(SteamUser::class.java))
        diagnostics.logTransition(SessionEvent.CLIENT_LOGON_SENT)
        var deferred: Deferred<EResult> = CompletableDeferred(EResult.Invalid)
        val result = RetryRunner().runWithRetry {
            deferred = user.logOn(LogOnDetails(session.accountName, session.refreshToken))
            deferred.await()
        }
        if (result != EResult.OK) throw AuthenticationException("Steam logon failed", result)
        diagnostics.logTransition(SessionEvent.CLIENT_LOGON_ACCEPTED)
        logonResult = deferred
        val logged = session.copy(steamId = client.steamID?.convertToUInt64() ?: session.steamId)
        currentSession = logged
        return logged
    }

    private suspend fun signedIn(session: SteamSession) {
        profileFlow.value = profileStore.loadProfile(session.steamId)
        gamesFlow.value = installer.loadSnapshot(session.steamId)
        stateFlow.value = PairingState.SignedIn(session.accountName, session.steamId)
        refreshLibrary()
    }

    private companion object {
        const val DEVICE_NAME = "Aura Console"
        val AVATAR_HASH = Regex("[0-9a-f]{40}")
    }
}
