/*
 * Tests SettingsDestination parsing and navigation without Android. The route helper splits a
 * "NAME:arg" string at the first colon into a page name and an argument. Parsing maps legacy names
 * to current pages, drops arguments on pages that take none, and falls back to ROOT for unknown
 * names and to GAMES_MANAGEMENT for game ids it rejects. A destination's toRoute output parses
 * back to an equal value. navigateTo moves only to a direct child and otherwise returns the
 * current destination unchanged.
 */
package aura.obfuscated

import org.junit.Assert.assertEquals
import org.junit.Test

/** Settings routes ("NAME:arg"): legacy names, argument pages, and moves to direct children only. */
class SettingsDestinationTest {
    /**
     * "GTFO:" splits into "GTFO" and an empty argument; a route with no colon would give the whole
     * string as both parts.
     */
    private fun route(route: String) = SettingsDestination.parse(route.substringBefore(':'), route.substringAfter(':'))

    @Test
    fun parsesRoutes() {
        assertEquals(SettingsDestination(ControllerPageKind.STABILITY), route("GTFO:"))
        // The legacy name BF3 maps to games management and its argument 7 is dropped.
        assertEquals(SettingsDestination(ControllerPageKind.GAMES_MANAGEMENT), route("BF3:7"))
        assertEquals(SettingsDestination(ControllerPageKind.GAME_ESYNC, "42"), route("GAME_ESYNC:42"))
        // A negative game id is rejected, so the route falls back to the game list.
        assertEquals(SettingsDestination(ControllerPageKind.GAMES_MANAGEMENT), route("GAME_OPTIONS:-3"))
        assertEquals(SettingsDestination(ControllerPageKind.ROOT), route("NO_SUCH_PAGE:x"))
        assertEquals(SettingsDestination(ControllerPageKind.ACCOUNT), route("ACCOUNT:dropped"))
        val binding = SettingsDestination(ControllerPageKind.CONTROLLER_BINDING, "A")
        assertEquals(binding, route(binding.toRoute()))
    }

    @Test
    fun navigatesToDirectChildrenOnly() {
        val games = SettingsDestination(ControllerPageKind.GAMES_MANAGEMENT)
        val options = games.navigateTo(ControllerPageKind.GAME_OPTIONS, "42")
        assertEquals(SettingsDestination(ControllerPageKind.GAME_OPTIONS, "42"), options)
        // A child of an argument page inherits the game id, and its parent keeps it.
        val esync = options.navigateTo(ControllerPageKind.GAME_ESYNC)
        assertEquals(SettingsDestination(ControllerPageKind.GAME_ESYNC, "42"), esync)
        assertEquals(options, esync.parent)
        // Id "0" is refused too, so the move is ignored and games is returned.
        assertEquals(games, games.navigateTo(ControllerPageKind.GAME_OPTIONS, "0"))
        // GAME_ESYNC is not a direct child of games management, so the move is ignored even with a
        // valid id.
        assertEquals(games, games.navigateTo(ControllerPageKind.GAME_ESYNC, "42"))
        // The games page's parent is the default destination.
        assertEquals(SettingsDestination(), games.parent)
    }
}
