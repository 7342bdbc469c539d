/*
 * Fails any request that is not HTTPS, or whose host is not in the package's allowed hosts, with a
 * REDIRECT-kind error; otherwise it passes the request on.
 */
package aura.obfuscated

import okhttp3.Interceptor
import okhttp3.Response

internal class HostAllowlistInterceptor(
    private val allowlist: ClientSetupPackage,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        if (!url.isHttps || url.host !in allowlist.allowedHosts) {
            throw ClientSetupException(NetworkErrorKind.REDIRECT)
        }
        return chain.proceed(chain.request())
    }
}
