/*
 * Installs a Steam app's depots into its game directory and records the installed version.
 * runInstall logs in, resolves the depot plans, picks CDN servers, then for each depot obtains a
 * key and a manifest request code through cachedSecret and downloads the manifest while holding
 * the limiter's lock. The manifests are turned into SteamInstallFile records that SteamDownloader
 * fetches. setPending runs before the download starts. saveGameInfo and markInstalled run only if
 * the download returns without throwing.
 */
package dev.aura.console.steam

import aura.obfuscated.CdnDepotClient
import aura.obfuscated.DepotResolver
import aura.obfuscated.DownloadProgress
import aura.obfuscated.GameInstaller
import aura.obfuscated.GameUpdateState2
import aura.obfuscated.InstalledSteamVersion
import aura.obfuscated.SafePathResolver
import aura.obfuscated.SecretKind
import aura.obfuscated.ServerDownloader
import aura.obfuscated.StagingDirectories
import aura.obfuscated.SteamDepotPlan
import aura.obfuscated.SteamInstallFile
import aura.obfuscated.SteamSessionController
import aura.obfuscated.cachedSecret

import `in`.dragonbra.javasteam.enums.EDepotFileFlag
import `in`.dragonbra.javasteam.steam.cdn.Server
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.types.DepotManifest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Holds the session, installer and limiter that runInstall uses; the chunkWorker is only handed on
 * to each SteamDownloader it creates.
 */
internal class SteamDepotInstaller(
    val session: SteamSessionController,
    private val installer: GameInstaller,
    private val limiter: GameUpdateState2,
    private val chunkWorker: ChunkCache.ChunkWorker
) {
    /**
     * Runs entirely on Dispatchers.IO; onBytes goes to the CDN client, while onProgress gets stage
     * messages and the final total.
     */
    suspend fun runInstall(
        appId: Int,
        onBytes: (Int) -> Unit = {},
        onProgress: suspend (DownloadProgress) -> Unit
    ) = withContext(Dispatchers.IO) {
        session.ensureLoggedIn()
        val entitlements = session.requestEntitlements()
        val productInfo = session.requestProductInfo(appId)
        val depots = DepotResolver.resolveManifests(appId, productInfo, entitlements, session::requestProductInfo)
        val rootPath = installer.getGameDir(appId)
        val contentManager = requireNotNull(session.client.getHandler(SteamContent::class.java))

        // 1. 获取并选择最优 CDN 服务器
        val cdnServers = withTimeout(30_000) { contentManager.getServersForSteamPipe(parentScope = this).await() }
        // Keeps HTTPS servers that are not proxies and not Steam China only; a server whose
        // allowedAppIds list is empty accepts any appId.
        val eligible = cdnServers.filter { it.protocol == Server.ConnectionProtocol.HTTPS && !it.useAsProxy && !it.steamChinaOnly && (it.allowedAppIds.isEmpty() || appId in it.allowedAppIds) }
        // After sorting by load, distinctBy keeps the first, least loaded server for each
        // vHost-or-host and port pair; for two servers on the same vHost and port 443 with loads
        // 10 and 40, only the one with load 10 remains, and at most 8 servers are kept.
        val selectedServers = eligible.sortedBy { it.weightedLoad }.distinctBy { (it.vHost?.takeIf(String::isNotBlank) ?: it.host) to it.port }.take(8)
        if (selectedServers.isEmpty()) throw IllegalStateException("Steam 暂未提供可用的 HTTPS 下载节点")

        // Each depot download call receives a retry callback built from all resolved depots and
        // the content handler.
        val baseDownloader = ServerDownloader(selectedServers, CdnAuthRetryLambda(depots, contentManager)::runForDepot)
        val cdnClient = CdnDepotClient(session.client.configuration.httpClient, onBytes)

        // Keys are collected as they are obtained so the finally block can wipe them even when a
        // later depot or the download fails.
        val depotKeys = ArrayList<ByteArray>()
        val contents = ArrayList<Content>()
        try {
            // 2. 获取密钥并下载清单
            for (depot in depots) {
                onProgress(DownloadProgress(stage = "正在读取安装清单"))
                val key = cachedSecret(SecretKind.DEPOT_KEY, appId, depot.id, depot.keyAppId) {
                    DepotKeyRequest(this@SteamDepotInstaller, depot)()
                }
                depotKeys.add(key)
                val manifestCode = cachedSecret(SecretKind.MANIFEST_CODE, appId, depot.id, depot.keyAppId) {
                    contentManager.getManifestRequestCode(depot.id, depot.manifestAppId, depot.manifest, dispatcherScope = this@withContext).await().toLong()
                }
                // 清单下载相互串行
                val manifest = limiter.lock.withLock {
                    // The shared lock makes manifest downloads run one at a time, including
                    // against other holders of limiter.lock.
                    baseDownloader.downloadWithTimeout(depot.id, "MANIFEST", callback = ManifestDownloader(cdnClient, depot, manifestCode, key)::invoke)
                }
                if (manifest.filenamesEncrypted) throw IllegalStateException("无法解密内容清单")
                contents.add(Content(depot, key, manifest))
            }

            // 累加所有文件的未压缩原始大小
            var totalBytes = 0L
            for (content in contents) {
                // The sum covers every manifest entry's totalSize; files of 100 and 50 bytes
                // across two depots give 150, which is reported as both done and total at the end.
                totalBytes += content.manifest.files.sumOf { it.totalSize }
            }

            // 3. 构建安装记录与目录结构
            val installFiles = contents.map { (depot, key, manifest) ->
                val stagingDir = StagingDirectories.sessionStagingDir(rootPath, depot.id).apply { mkdirs() }
                // Directory entries are created at once and mapped to null, so only regular files
                // become install records.
                manifest.files.mapNotNull { file ->
                    ensureActive()
                    // Both the target and the .part file are resolved through SafePathResolver,
                    // against the game root and the depot's staging directory respectively.
                    val targetFile = SafePathResolver.resolveInside(rootPath, file.fileName)
                    if (file.flags.contains(EDepotFileFlag.Directory)) {
                        targetFile.mkdirs(); null
                    } else {
                        // A single non-blank link target aborts the whole install before any file
                        // is downloaded.
                        file.linkTarget?.takeIf(String::isNotBlank)?.let { throw IllegalStateException("该 Windows 内容包含暂不支持的符号链接") }
                        SteamInstallFile(
                            destinationFile = targetFile, partialFile = SafePathResolver.resolveInside(stagingDir, "${file.fileName}.part"),
                            sizeValue = file.totalSize, hashValue = file.fileHash, chunksList = file.chunks,
                            fetchVerifiedFn = ChunkDownloadBlock(baseDownloader, depot, cdnClient, this@withContext, key)::invoke
                        )
                    }
                }
            }

            installer.setPending(appId)
            val downloader = SteamDownloader(diskQuota = limiter.updater, chunkWorker = chunkWorker)

            // 4. 启动下载
            downloader.download(rootPath, installFiles, onProgress)

            ensureActive()
            // orEmpty stores an empty build id when the public branch has no buildid value.
            val freshBuildId = productInfo["depots"]["branches"]["public"]["buildid"].value.orEmpty()
            val versions = mutableMapOf<Int, String>()
            for (depot in depots) {
                val version = depot.manifest
                // Manifest ids are unsigned 64-bit values held in a Long, so -1 is written as
                // 18446744073709551615.
                versions[depot.id] = java.lang.Long.toUnsignedString(version)
            }
            installer.saveGameInfo(appId, InstalledSteamVersion(appId = appId, buildId = freshBuildId, depots = versions))
            installer.markInstalled(appId)

            // 抛回最大进度
            onProgress(DownloadProgress(totalBytes, totalBytes, "安装完成"))
        } finally {
            // 用完后清除内存中的 depot 密钥
            for (key in depotKeys) {
                // Content entries hold these same arrays, so zeroing them here also clears the
                // keys held in contents.
                key.fill(0)
            }
        }
    }

    data class Content(val depot: SteamDepotPlan, val key: ByteArray, val manifest: DepotManifest)
}
