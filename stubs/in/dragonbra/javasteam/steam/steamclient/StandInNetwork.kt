/*
 * Stand-in for Steam's network behind the JavaSteam stand-in: reads the description named by
 * `aura.steam.stand-in` (format: see SteamClient), derives keys, tokens and manifests from it and
 * runs the loopback HTTPS CDN.
 */
package `in`.dragonbra.javasteam.steam.steamclient

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import `in`.dragonbra.javasteam.enums.EDepotFileFlag
import `in`.dragonbra.javasteam.types.ChunkCrypto
import `in`.dragonbra.javasteam.types.ChunkData
import `in`.dragonbra.javasteam.types.DepotManifest
import `in`.dragonbra.javasteam.types.KeyValue
import `in`.dragonbra.javasteam.types.SteamID
import `in`.dragonbra.javasteam.util.VZipUtil
import `in`.dragonbra.javasteam.util.VZstdUtil
import `in`.dragonbra.javasteam.util.ZipUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator

internal object StandInNetwork {
    const val PROPERTY = "aura.steam.stand-in"
    const val CDN_HOST = "127.0.0.1"
    private const val CHUNK_SIZE = 1 shl 20

    class Account(
        val name: String, val password: String, val guard: String, val code: String?, val approveAfterPolls: Int,
        val accountId: Long, val personaName: String, val avatarUrl: String, val packages: List<Int>,
        val playtime: Map<Int, Int>,
    )

    class FileEntry(val path: String, val contents: ByteArray?, val size: Long, val directory: Boolean)

    class Depot(val id: Int, val oslist: String, val language: String, val fromApp: Int?, val compression: String, val files: List<FileEntry>)

    class App(val id: Int, val name: String, val type: String, val buildId: String, val depots: List<Depot>)

    class Package(val id: Int, val apps: List<Int>, val depots: List<Int>)

    class Description(
        val keySeed: String, val qrAccount: String?, val qrApproveAfterPolls: Int,
        val accounts: List<Account>, val packages: List<Package>, val apps: List<App>,
    ) {
        private fun licensed(account: Account) = packages.filter { it.id in account.packages }

        fun ownedApps(account: Account): List<App> {
            val ids = licensed(account).flatMap { it.apps }.toSet()
            return apps.filter { it.id in ids }
        }

        fun owns(account: Account, appId: Int, depotId: Int) = licensed(account).any { depotId in it.depots }

        /** The depot that carries the files; shared entries only point at it. */
        fun depot(id: Int): Depot? = apps.flatMap { it.depots }.firstOrNull { it.id == id && it.fromApp == null }

        fun appInfo(id: Int): KeyValue? {
            val app = apps.firstOrNull { it.id == id } ?: return null
            val depots = node("depots")
            for (depot in app.depots) {
                depots.children += if (depot.fromApp != null) {
                    node(depot.id.toString(), node("depotfromapp", depot.fromApp.toString()))
                } else {
                    node(
                        depot.id.toString(),
                        node("config", node("oslist", depot.oslist), node("language", depot.language)),
                        node("manifests", node("public", node("gid", java.lang.Long.toUnsignedString(manifestGid(depot))))),
                    )
                }
            }
            depots.children += node("branches", node("public", node("buildid", app.buildId)))
            return node(id.toString(), node("common", node("name", app.name), node("type", app.type)), depots)
        }

        fun packageInfo(id: Int): KeyValue? {
            val pkg = packages.firstOrNull { it.id == id } ?: return null
            return node(
                id.toString(),
                node("appids", *pkg.apps.mapIndexed { i, app -> node(i.toString(), app.toString()) }.toTypedArray()),
                node("depotids", *pkg.depots.mapIndexed { i, depot -> node(i.toString(), depot.toString()) }.toTypedArray()),
            )
        }

        /**
         * Steam assigns manifest ids. Here the id is the first eight bytes of a SHA-1 over the
         * depot id and each file's path, size, kind and content hash, so any change to the files
         * gives a new id, and a zero result becomes 1.
         */
        fun manifestGid(depot: Depot): Long =
            ByteBuffer.wrap(sha("manifest:${depot.id}:" + depot.files.joinToString("|") { "${it.path}:${it.size}:${it.directory}:${it.contents?.let(::sha)?.let(::hex)}" })).long
                .let { if (it == 0L) 1L else it }

        private fun node(name: String, value: String) = KeyValue(name, value)
        private fun node(name: String, vararg children: KeyValue) = KeyValue(name).apply { this.children += children }
    }

    @Volatile private var cached: Triple<String, Long, Description>? = null

    fun description(): Description {
        val path = System.getProperty(PROPERTY) ?: throw java.io.IOException("Steam network unreachable")
        val file = File(path)
        cached?.let { (p, modified, description) -> if (p == path && modified == file.lastModified()) return description }
        val description = parse(Json.parseToJsonElement(file.readText()).jsonObject)
        cached = Triple(path, file.lastModified(), description)
        contents.clear()
        return description
    }

    private fun parse(root: JsonObject): Description {
        fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        fun JsonObject.ints(key: String) = (this[key] as? JsonArray).orEmpty().map { it.jsonPrimitive.int }
        val accounts = (root["accounts"] as? JsonArray).orEmpty().mapIndexed { index, element ->
            val account = element.jsonObject
            val profile = account["profile"]?.jsonObject ?: JsonObject(emptyMap())
            val name = account.text("name").orEmpty()
            Account(
                name = name, password = account.text("password").orEmpty(), guard = account.text("guard") ?: "none",
                code = account.text("code"), approveAfterPolls = account["approveAfterPolls"]?.jsonPrimitive?.int ?: 2,
                accountId = account["id"]?.jsonPrimitive?.long ?: (index + 1L),
                personaName = profile.text("personaName") ?: name, avatarUrl = profile.text("avatarUrl").orEmpty(),
                packages = account.ints("packages"),
                playtime = (account["playtime"] as? JsonObject).orEmpty().map { (app, minutes) -> app.toInt() to minutes.jsonPrimitive.int }.toMap(),
            )
        }
        val packages = (root["packages"] as? JsonArray).orEmpty().map {
            val pkg = it.jsonObject
            Package(pkg["id"]!!.jsonPrimitive.int, pkg.ints("apps"), pkg.ints("depots"))
        }
        val apps = (root["apps"] as? JsonArray).orEmpty().map { element ->
            val app = element.jsonObject
            val depots = (app["depots"] as? JsonArray).orEmpty().map { depotElement ->
                val depot = depotElement.jsonObject
                val files = (depot["files"] as? JsonArray).orEmpty().map { fileElement ->
                    val file = fileElement.jsonObject
                    val contents = file.text("contents")?.toByteArray()
                    FileEntry(
                        path = file.text("path").orEmpty(), contents = contents,
                        size = contents?.size?.toLong() ?: file["size"]?.jsonPrimitive?.long ?: 0L,
                        directory = file["directory"]?.jsonPrimitive?.boolean ?: false,
                    )
                }
                Depot(
                    id = depot["id"]!!.jsonPrimitive.int, oslist = depot.text("oslist") ?: "windows",
                    language = depot.text("language").orEmpty(), fromApp = depot["fromApp"]?.jsonPrimitive?.int,
                    compression = depot.text("compression") ?: "zstd", files = files,
                )
            }
            App(app["id"]!!.jsonPrimitive.int, app.text("name").orEmpty(), app.text("type") ?: "game", app.text("buildId") ?: "1", depots)
        }
        val qr = root["qr"]?.jsonObject
        return Description(
            keySeed = root.text("keySeed") ?: "stand-in", qrAccount = qr?.text("account"),
            qrApproveAfterPolls = qr?.get("approveAfterPolls")?.jsonPrimitive?.int ?: 3,
            accounts = accounts, packages = packages, apps = apps,
        )
    }

    /**
     * Runs the block at once on the calling thread and returns a Deferred that has already
     * completed, or has already failed with the thrown exception. JavaSteam's jobs finish only
     * when Steam's reply arrives.
     */
    fun <T> job(block: () -> T): Deferred<T> = CompletableDeferred<T>().apply {
        try {
            complete(block())
        } catch (e: Exception) {
            completeExceptionally(e)
        }
    }

    fun steamId(account: Account) = SteamID.fromAccountId(account.accountId)

    /** Valid until the account's password or the key seed changes, so it survives restarts. */
    fun refreshToken(account: Account) = hex(sha("refresh:${account.name}:${account.password}:${description().keySeed}"))

    fun accessToken(account: Account, packageId: Int) = ByteBuffer.wrap(sha("package:${account.name}:$packageId:${description().keySeed}")).long

    fun depotKey(depotId: Int) = sha256("depot-key:${description().keySeed}:$depotId")

    fun requestCode(account: Account, depotId: Int, manifestId: Long) =
        ByteBuffer.wrap(sha("code:${account.name}:$depotId:$manifestId:${description().keySeed}")).long and Long.MAX_VALUE or 1L

    private class CdnToken(val account: Account, val depotId: Int, val expiry: Long)

    private val cdnTokens = ConcurrentHashMap<String, CdnToken>()

    fun issueCdnToken(account: Account, depotId: Int, expiry: Long): String {
        val token = "token=" + hex(sha("cdn:${account.name}:$depotId:$expiry:${System.nanoTime()}"))
        cdnTokens[token] = CdnToken(account, depotId, expiry)
        return token
    }

    // --- content: manifests and chunks built from a depot's files ---

    private class DepotContent(val gid: Long, val manifestZip: ByteArray, val chunks: Map<String, ByteArray>)

    private val contents = ConcurrentHashMap<Int, DepotContent>()

    private fun content(depot: Depot): DepotContent = contents.getOrPut(depot.id) {
        val key = depotKey(depot.id)
        val chunks = HashMap<String, ByteArray>()
        val files = depot.files.sortedBy { it.path }.map { file ->
            val name = Base64.getEncoder().encodeToString(ChunkCrypto.encrypt(file.path.toByteArray(), key))
            if (file.directory) {
                DepotManifest.FileData(name, EnumSet.of(EDepotFileFlag.Directory), 0L, ByteArray(20), null, emptyList())
            } else {
                val bytes = file.contents ?: Random(file.path.hashCode() * 31 + depot.id).nextBytes(file.size.toInt())
                val fileChunks = (bytes.indices step CHUNK_SIZE).map { offset ->
                    val piece = bytes.copyOfRange(offset, minOf(bytes.size, offset + CHUNK_SIZE))
                    val compressed = when (depot.compression) {
                        "lzma" -> VZipUtil.compress(piece)
                        "zip" -> ZipUtil.compress(piece)
                        else -> VZstdUtil.compress(piece)
                    }
                    val body = ChunkCrypto.encrypt(compressed, key)
                    val id = sha(piece)
                    chunks[hex(id)] = body
                    ChunkData(id, adler32(piece), offset.toLong(), body.size, piece.size)
                }
                DepotManifest.FileData(name, EnumSet.noneOf(EDepotFileFlag::class.java), file.size, sha(bytes), null, fileChunks)
            }
        }
        val gid = description().manifestGid(depot)
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("z"))
            it.write(DepotManifest(depot.id, gid, files, filenamesEncrypted = true).serialize())
            it.closeEntry()
        }
        DepotContent(gid, zip.toByteArray(), chunks)
    }

    // --- the loopback HTTPS CDN ---

    private class Tls(val server: SSLContext, val client: SSLContext, val trust: X509TrustManager)

    /**
     * Makes a new self-signed certificate each run, and only clients built by trustingClient trust
     * it. Steam's CDN hosts present certificates that ordinary HTTPS clients already trust.
     */
    private val tls by lazy {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=Steam stand-in CDN")
        val signatureAlgorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger.valueOf(System.currentTimeMillis())))
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(Date(System.currentTimeMillis() - 86_400_000L)))
            setEndDate(Time(Date(System.currentTimeMillis() + 3_650L * 86_400_000L)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
            setSignature(signatureAlgorithm)
            val names = GeneralNames(arrayOf(GeneralName(GeneralName.iPAddress, CDN_HOST), GeneralName(GeneralName.dNSName, "localhost")))
            setExtensions(Extensions(Extension(Extension.subjectAlternativeName, false, names.encoded)))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private)
            update(tbs.encoded)
            sign()
        }
        val der = DERSequence(ASN1EncodableVector().apply { add(tbs); add(signatureAlgorithm); add(DERBitString(signature)) }).encoded
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        val password = CharArray(0)
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("cdn", keys.private, password, arrayOf(certificate))
        }
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("cdn", certificate)
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, password) }.keyManagers
        val trustManager = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trustStore) }.trustManagers.first() as X509TrustManager
        Tls(
            server = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) },
            client = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, arrayOf(trustManager), null) },
            trust = trustManager,
        )
    }

    fun trustingClient(): OkHttpClient = OkHttpClient.Builder().sslSocketFactory(tls.client.socketFactory, tls.trust).build()

    private val server by lazy {
        // Steam's CDN servers are reached over the network. This one listens on loopback only, on
        // a port the system picks, and starts on first use.
        HttpsServer.create(InetSocketAddress(InetAddress.getByName(CDN_HOST), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls.server)
            executor = Executors.newCachedThreadPool { Thread(it, "steam-stand-in-cdn").apply { isDaemon = true } }
            createContext("/depot/") { exchange ->
                try {
                    serve(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun cdnPort(): Int = server.address.port

    // GET /depot/{depot}/manifest/{gid}/5/{request code}?token=…  and  GET /depot/{depot}/chunk/{sha1 hex}?token=…
    private fun serve(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val depotId = parts.getOrNull(1)?.toIntOrNull()
        val token = exchange.requestURI.rawQuery?.let(cdnTokens::get)?.takeIf { it.depotId == depotId && it.expiry > System.currentTimeMillis() }
        val depot = depotId?.let { runCatching { description().depot(it) }.getOrNull() }
        val body: ByteArray? = when {
            token == null -> return exchange.sendResponseHeaders(403, -1)
            depot == null -> null
            parts.size == 6 && parts[2] == "manifest" && parts[4] == "5" -> {
                val gid = parts[3].toULongOrNull()?.toLong()
                val code = parts[5].toULongOrNull()?.toLong()
                val content = content(depot)
                if (gid != content.gid) null
                else if (code != requestCode(token.account, depot.id, gid)) return exchange.sendResponseHeaders(401, -1)
                else content.manifestZip
            }
            parts.size == 4 && parts[2] == "chunk" -> content(depot).chunks[parts[3].lowercase()]
            else -> null
        }
        if (body == null) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    // --- hashing ---

    private fun sha(text: String) = sha(text.toByteArray())
    private fun sha(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)
    private fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** Adler-32 with both sums starting at zero, as Steam's chunk checksums use. */
    private fun adler32(data: ByteArray): Int {
        var a = 0L
        var b = 0L
        for (byte in data) {
            a = (a + (byte.toInt() and 0xff)) % 65521L
            b = (b + a) % 65521L
        }
        return ((b shl 16) or a).toInt()
    }
}
