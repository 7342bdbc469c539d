// Stand-in for JavaSteam's PICSProductInfoCallback: one part of a PICS product info answer.
package `in`.dragonbra.javasteam.steam.handlers.steamapps.callback

import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo

class PICSProductInfoCallback(
    val apps: Map<Int, PICSProductInfo>,
    val packages: Map<Int, PICSProductInfo>,
    val unknownApps: List<Int>,
    val unknownPackages: List<Int>,
)
