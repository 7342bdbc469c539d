// Stand-in for JavaSteam's AuthPollResult: what an approved sign-in yields.
package `in`.dragonbra.javasteam.steam.authentication

class AuthPollResult(
    val accountName: String,
    val refreshToken: String,
    val accessToken: String,
)
