// Stand-in for JavaSteam's AuthenticationException: a sign-in step Steam refused, with its result.
package `in`.dragonbra.javasteam.steam.authentication

import `in`.dragonbra.javasteam.enums.EResult

class AuthenticationException(message: String, val result: EResult? = null) : RuntimeException("$message: $result")
