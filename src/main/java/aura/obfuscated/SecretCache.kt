package aura.obfuscated

import android.os.SystemClock

enum class SecretKind {
    DEPOT_KEY,
    MANIFEST_CODE,
}

private class CachedSecret(val value: Any, val expiresAt: Long)

private val secrets = HashMap<List<Any>, CachedSecret>()

// Secrets are kept five minutes at most.
private const val SECRET_TTL_MS = 5 * 60_000L

/**
 * Returns the secret fetched for this depot within the last five minutes, or fetches it. Byte
 * arrays are copied in and out, so a caller may zero its copy.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T : Any> cachedSecret(kind: SecretKind, appId: Int, depotId: Int, keyAppId: Int, fetch: suspend () -> T): T {
    // A request code belongs to one manifest, which the key does not name: after an update a kept
    // code would be refused, so codes are fetched each time.
    if (kind == SecretKind.MANIFEST_CODE) return fetch()
    val key = listOf(kind, appId, depotId, keyAppId)
    val now = SystemClock.elapsedRealtime()
    synchronized(secrets) { secrets[key]?.takeIf { it.expiresAt > now } }?.let { return copyOf(it.value) as T }
    val value = fetch()
    synchronized(secrets) { secrets[key] = CachedSecret(copyOf(value), now + SECRET_TTL_MS) }
    return value
}

private fun copyOf(value: Any): Any = if (value is ByteArray) value.copyOf() else value
