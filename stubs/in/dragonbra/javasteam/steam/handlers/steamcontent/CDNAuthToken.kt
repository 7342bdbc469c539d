// Stand-in for JavaSteam's CDNAuthToken: a token for one depot on one CDN host.
package `in`.dragonbra.javasteam.steam.handlers.steamcontent

import `in`.dragonbra.javasteam.enums.EResult
import java.util.Date

class CDNAuthToken(
    val result: EResult,
    val token: String,
    val expiration: Date,
)
