/*
 * Holds at most one pending key-value pair under a lock. A new put replaces it, and take returns
 * the value once, only for a matching key.
 */
package aura.obfuscated

class KeyedSlot<T> {
    private var pending: Pair<String, T>? = null

    @Synchronized
    fun put(key: String, value: T) {
        pending = key to value
    }

    @Synchronized
    fun take(key: String?): T? {
        val current = pending
        if (key == null || current == null || current.first != key) return null
        pending = null
        return current.second
    }

    @Synchronized
    fun removeKey(key: String?) {
        if (pending?.first == key) pending = null
    }
}
