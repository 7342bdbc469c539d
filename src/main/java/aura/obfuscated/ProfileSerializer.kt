package aura.obfuscated

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Encodes and decodes a [ControllerConfiguration] as JSON.
 *
 * decode is tolerant: any failure → fresh defaults [ControllerConfiguration()].
 */
object ProfileSerializer {

    /**
     * Unknown keys are ignored so JSON with extra fields still decodes, and default-valued fields
     * are always written out.
     */
    val json: Json = Json { configureJson(this) }

    private fun configureJson(builder: JsonBuilder) {
        with(builder) {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    fun encode(config: ControllerConfiguration): String = json.encodeToString(config)

    /** Tolerant decode: a parse failure or an invalid mapping → returns [ControllerConfiguration()]. */
    fun decode(s: String?): ControllerConfiguration {
        // A null input gives defaults without attempting a parse.
        if (s == null) return ControllerConfiguration()
        // NEXT_CATEGORY is filled in before the validity check, so that check sees the completed
        // mapping. Bad menu bindings are dropped one by one instead of rejecting the whole
        // configuration.
        return runCatching { json.decodeFromString<ControllerConfiguration>(s) }
            .getOrNull()
            ?.let(::ensureNextCategory)
            ?.takeIf { KeyMapConfig.isValidMapping(it.custom) }
            ?.let { config ->
                config.copy(gameMenuBindings = config.gameMenuBindings
                    .filterKeys { key -> key.isNotBlank() && key.length <= 1024 }
                    .filterValues(GameMenuBinding::isValid)
                )
            }
            ?: ControllerConfiguration()
    }

    /**
     * When every input except [ControllerAction.NEXT_CATEGORY] is mapped to distinct keys from
     * [KeyMapConfig.systemKeys], binds [ControllerAction.NEXT_CATEGORY] to the first key that is
     * not yet taken.
     */
    private fun ensureNextCategory(config: ControllerConfiguration): ControllerConfiguration {
        // Acts only when the keys are exactly every input except NEXT_CATEGORY. Any missing or
        // extra key leaves the config untouched.
        if (config.custom.keys != ControllerAction.entries.toSet() - ControllerAction.NEXT_CATEGORY) return config

        val values = config.custom.values
        if (values.toSet().size != values.size) return config
        if (values.any { it !in KeyMapConfig.systemKeys }) return config

        // 100 and 99 are tried first, then allowedKeys in their order.
        val fallback = listOf(100, 99).plus(KeyMapConfig.allowedKeys)
            .first { it !in values }
        return config.copy(custom = config.custom + (ControllerAction.NEXT_CATEGORY to fallback))
    }
}
