/*
 * Stands for the web services the app fetches from: the Steam store API (store search, app
 * details), the Steam image CDNs (app artwork, avatars, client installer), the Ubisoft and
 * Microsoft installer downloads, and GitHub (driver release feed, pages and files).
 * A loopback HTTPS server on 127.0.0.1:443 that answers from a local folder, named by the system
 * property aura.web.stand-in: store.json describes the store apps, files/<host>/<path> are served
 * as they are, and the artwork of apps and avatars is drawn on the fly as solid-colour JPEGs.
 * The JVM reaches it through -Djdk.net.hosts.file and trusts it through -Djavax.net.ssl.trustStore
 * (both made by maven/tools/standin-certs.sh); its key is in aura.web.stand-in.keystore.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object WebStandIn {
    // Password of the key store and of the trust store made by standin-certs.sh
    private const val PASSWORD = "stand-in"
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val folder = File(System.getProperty("aura.web.stand-in"))
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("aura.web.stand-in.keystore")).inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        // Sets up the JDK's TLS classes now: once Robolectric puts Conscrypt first among the
        // security providers, their first use fails (Conscrypt can't take the JDK's binary curves).
        ssl.createSSLEngine()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it, "web-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { answer(it, folder) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange, folder: File) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        // store.json is read when a request needs it
        val apps by lazy { Json.parseToJsonElement(File(folder, "store.json").readText()).jsonObject.getValue("apps").jsonArray.map { it.jsonObject } }
        val file = File(folder, "files/$host$path").canonicalFile
        val (type, body) = when {
            host == "store.steampowered.com" && path == "/api/storesearch/" ->
                "application/json" to search(apps, query["term"].orEmpty(), query["l"] ?: "english").toString().toByteArray()
            host == "store.steampowered.com" && path == "/api/appdetails" ->
                "application/json" to details(apps, query["appids"].orEmpty(), query["l"] ?: "english").toString().toByteArray()
            file.isFile && file.path.startsWith(File(folder, "files").canonicalPath + File.separator) ->
                "application/octet-stream" to file.readBytes()
            else -> "image/jpeg" to artwork(apps, host, path)
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    // Items are the apps whose name, in the asked language, holds the term (ignoring case)
    private fun search(apps: List<JsonObject>, term: String, language: String) = buildJsonObject {
        val found = apps.filter { term.isNotBlank() && text(it["name"], language).contains(term.trim(), ignoreCase = true) }
        put("total", found.size)
        put("items", buildJsonArray {
            found.forEach { app ->
                add(buildJsonObject {
                    put("type", text(app["type"], language).ifEmpty { "app" })
                    put("name", text(app["name"], language))
                    put("id", id(app))
                    put("tiny_image", "https://cdn.akamai.steamstatic.com/steam/apps/${id(app)}/capsule_231x87.jpg")
                })
            }
        })
    }

    // Keyed by each asked id; an id that store.json lacks gets "success": false
    private fun details(apps: List<JsonObject>, ids: String, language: String) = buildJsonObject {
        ids.split(',').filter { it.isNotBlank() }.forEach { key ->
            val app = apps.firstOrNull { id(it).toString() == key }
            put(key, buildJsonObject {
                put("success", app != null)
                if (app != null) put("data", buildJsonObject {
                    val appId = id(app)
                    val images = "https://cdn.akamai.steamstatic.com/steam/apps/$appId"
                    put("type", text(app["type"], language).ifEmpty { "game" })
                    put("name", text(app["name"], language))
                    put("steam_appid", appId)
                    put("short_description", text(app["short_description"], language))
                    put("pc_requirements", buildJsonObject { put("minimum", text(app["requirements"], language)) })
                    put("header_image", "$images/header.jpg")
                    put("background_raw", "$images/page_bg_raw.jpg")
                    put("screenshots", buildJsonArray {
                        repeat(app["screenshots"]?.jsonPrimitive?.intOrNull ?: 0) { index ->
                            add(buildJsonObject { put("id", index); put("path_full", "$images/ss_${index + 1}.1920x1080.jpg") })
                        }
                    })
                })
            })
        }
    }

    /**
     * /steam/apps/<id>/<name>.jpg on cdn.akamai.steamstatic.com is drawn in the app's colour, or in
     * images.<name> ("none" for a missing image); /<hash>_full.jpg on avatars.steamstatic.com in the
     * colour of the hash's first six digits. The size is a tenth of the one in the name.
     */
    private fun artwork(apps: List<JsonObject>, host: String, path: String): ByteArray? {
        val colour = when (host) {
            "cdn.akamai.steamstatic.com" -> Regex("/steam/apps/([0-9]+)/([A-Za-z0-9_.]+)\\.jpg").matchEntire(path)?.let { match ->
                val app = apps.firstOrNull { id(it).toString() == match.groupValues[1] } ?: return null
                val name = match.groupValues[2]
                ((app["images"] as? JsonObject)?.get(name)?.jsonPrimitive?.contentOrNull ?: text(app["color"], "")).takeIf { it != "none" }
            }
            "avatars.steamstatic.com" -> Regex("/([0-9a-f]{6})[0-9a-f]{34}_full\\.jpg").matchEntire(path)?.let { "#" + it.groupValues[1] }
            else -> null
        } ?: return null
        val size = Regex("([0-9]+)x([0-9]+)").find(path)
        val image = BufferedImage(size?.groupValues?.get(1)?.toInt()?.div(10) ?: 46, size?.groupValues?.get(2)?.toInt()?.div(10) ?: 22, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.decode(colour); fillRect(0, 0, image.width, image.height); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun id(app: JsonObject) = app.getValue("id").jsonPrimitive.intOrNull ?: 0

    // A text is a string, or an object by Steam language name falling back to "english"
    private fun text(value: JsonElement?, language: String): String = when (value) {
        is JsonObject -> text(value[language] ?: value["english"], language)
        is JsonPrimitive -> value.contentOrNull.orEmpty()
        else -> ""
    }
}
