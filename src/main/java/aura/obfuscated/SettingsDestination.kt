/*
 * Navigation state for the settings pages: a page plus a string argument, which is a positive
 * numeric id on game-options pages. navigateTo only moves to direct children of the current page,
 * parent moves one level up, and parse rebuilds a destination from a route's name and argument.
 */
package aura.obfuscated

data class SettingsDestination(val page: ControllerPageKind = ControllerPageKind.ROOT, val argument: String = "") {
    val hasParent: Boolean get() = page.parent != null
    /**
     * The argument is kept only when moving up to GAME_OPTIONS, so that page keeps its id.
     */
    val parent: SettingsDestination get() = SettingsDestination(page.parent ?: ControllerPageKind.ROOT, if (page.parent == ControllerPageKind.GAME_OPTIONS) argument else "")
    fun toRoute(): String = "${page.name}:$argument"
    /**
     * A target that is not a child returns this. An argument page with an empty targetArgument
     * inherits the current argument, and it returns this unless the argument is a positive Int, so
     * "0" or "abc" is rejected.
     */
    fun navigateTo(target: ControllerPageKind, targetArgument: String = ""): SettingsDestination = if (target.parent == this.page) SettingsDestination(target, if (target in argumentPages && targetArgument.isEmpty()) this.argument else targetArgument).takeIf { target !in argumentPages || it.argument.toIntOrNull()?.let { id -> id > 0 } == true } ?: this else this

    companion object {
        // Pages that only accept a positive numeric argument.
        private val argumentPages = ControllerPageKind.entries.filter { it == ControllerPageKind.GAME_OPTIONS || it.parent == ControllerPageKind.GAME_OPTIONS }.toSet()

        fun parse(name: String, argument: String): SettingsDestination {
            val page = when (name) {
                "GTFO" -> ControllerPageKind.STABILITY
                "BF3" -> ControllerPageKind.GAMES_MANAGEMENT
                else -> ControllerPageKind.entries.firstOrNull { it.name == name } ?: ControllerPageKind.ROOT
            }
            // A bad id on an argument page falls back to GAMES_MANAGEMENT. Only the six listed
            // pages keep a free-form argument, and all other pages drop it.
            return if (page in argumentPages) argument.toIntOrNull()?.takeIf { it > 0 }?.let { SettingsDestination(page, it.toString()) } ?: SettingsDestination(ControllerPageKind.GAMES_MANAGEMENT) else if (page.let { it in setOf<ControllerPageKind>(ControllerPageKind.UPDATE_DETAILS, ControllerPageKind.COMPONENT, ControllerPageKind.CONTROLLER_BINDING, ControllerPageKind.KEYBOARD_MOUSE_BINDING_MENU, ControllerPageKind.KEYBOARD_MOUSE_BINDING_GAME, ControllerPageKind.KEYBOARD_MOUSE_BINDING_HYBRID) }) SettingsDestination(page, argument) else SettingsDestination(page)
        }
    }
}
