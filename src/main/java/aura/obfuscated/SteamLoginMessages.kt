/*
 * Turns a Chinese status message into localized text through a callback that takes a resource id
 * and arguments. localize tries four steps in order: an exact catalog match, a failed-step prefix,
 * the first template whose reformat yields non-null, and finally splitting on " · ". It recurses
 * on every remainder, and text matching none of these is returned unchanged.
 */
package aura.obfuscated

import dev.aura.console.R

object SteamLoginMessages {
    val STEP_LABELS =
        listOf(
            "连接 Steam 服务器",
            "获取 Steam 登录二维码",
            "提交 Steam 登录请求",
            "等待 Steam 授权确认",
            "登录 Steam 客户端",
            "保存加密会话"
        )

    fun localize(message: String, format: (Int, Array<out Any>) -> String): String {
        StringCatalog.resourceIdsByText[message]?.let { return format(it, emptyArray()) }
        STEP_LABELS.forEach { label ->
            val failed = "${label}失败。"
            // A message of the form "<label>失败。<rest>" becomes the failed text for the localized
            // label, followed by the localized rest. getValue throws if a label is missing from
            // the catalog.
            if (message.startsWith(failed)) {
                return format(
                    R.string.aura_failed,
                    arrayOf(format(StringCatalog.resourceIdsByText.getValue(label), emptyArray()))
                ) + localize(message.removePrefix(failed), format)
            }
        }
        StringCatalog.formatTemplates.firstNotNullOfOrNull { template ->
            template.reformat(message) { id, args ->
                // Some templates carry arguments that need localizing themselves.
                val localizedArgs = when (id) {
                    R.string.aura_updated_applies_next_game_launch ->
                        args.mapIndexed { index, arg ->
                            if (index == 0) localize(arg.toString(), format) else arg
                        }.toTypedArray()
                    // The first argument is a 、-separated list, and each item is localized and
                    // rejoined with the locale's list separator.
                    R.string.aura_could_not_check_check_your_network_and ->
                        arrayOf(
                            args[0].toString().split("、").joinToString(
                                format(R.string.aura_list_separator, emptyArray())
                            ) { localize(it, format) }
                        )
                    else -> args
                }
                format(id, localizedArgs)
            }
        }?.let { return it }
        return if (" · " in message) {
            message.split(" · ").joinToString(" · ") { localize(it, format) }
        } else {
            message
        }
    }
}
