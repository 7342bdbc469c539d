/*
 * Prepares HTTP access to a Steam CDN server with OkHttp. withTimeouts derives a client with fixed
 * timeouts. buildUrl turns a server, a path and a query into an HTTPS URL, using the virtual host
 * when one is set. readResponse copies a response stream into memory up to a byte limit. The
 * helpers share no state, and checked I/O errors from reading are rethrown unchanged through
 * sneakyThrow.
 */
package aura.obfuscated;

import in.dragonbra.javasteam.steam.cdn.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CdnHttpUtil {
    @NotNull
    public static final OkHttpClient withTimeouts(@NotNull OkHttpClient client) {
        // newBuilder shares the original client's connection pool and dispatcher, so only the
        // settings chained below differ in the derived client.
        OkHttpClient.Builder builder = client.newBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        return builder.connectTimeout(8L, timeUnit).readTimeout(12L, timeUnit).callTimeout(90L, timeUnit).retryOnConnectionFailure(true).fastFallback(true).followSslRedirects(false).build();
    }

    @NotNull
    public static final HttpUrl buildUrl(@NotNull Server server, @NotNull String path, @Nullable String query) {
        // Only direct HTTPS servers are accepted; an HTTP server or one used as a proxy throws
        // IllegalArgumentException.
        if (server.getProtocol() == Server.ConnectionProtocol.HTTPS && !server.getUseAsProxy()) {
            HttpUrl.Builder builder = new HttpUrl.Builder().scheme("https").host(getVHostOrHost(server)).port(server.getPort()).addPathSegments(path);
            String encodedQuery = query != null ? StringsKt.removePrefix(query, "?") : null;
            // An empty query becomes null so the URL gets no trailing '?': query "?" gives "" and
            // then null, while "?a=1" is kept as "a=1".
            if (encodedQuery != null && encodedQuery.length() <= 0) {
                encodedQuery = null;
            }
            return builder.encodedQuery(encodedQuery).build();
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    @NotNull
    public static final String getVHostOrHost(@NotNull Server server) {
        String vHost = server.getVHost();
        // A whitespace-only vHost counts as missing; if the host is then null,
        // IllegalArgumentException is thrown.
        if (vHost != null && !StringsKt.isBlank(vHost)) {
            return vHost;
        }
        String host = server.getHost();
        if (host != null) {
            return host;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    public static final byte[] readAtMost(InputStream stream, int maxBytes) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];
            while (true) {
                int read = stream.read(buffer);
                if (read >= 0) {
                    // Bytes are counted before writing, so exactly maxBytes is allowed: with
                    // maxBytes 10 and 8 already stored, a read of 3 exceeds the 2 remaining and
                    // throws RESPONSE_SIZE.
                    if (read > maxBytes - output.size()) {
                        throw new DetailedException("RESPONSE_SIZE", null);
                    }
                    output.write(buffer, 0, read);
                } else {
                    return output.toByteArray();
                }
            }
        } catch (Throwable thrown) {
            // Catches everything, including the size error above, and rethrows it unwrapped; the
            // stream is not closed here, so closing is left to the caller.
            throw sneakyThrow(thrown);
        }
    }

    @NotNull
    public static final byte[] readResponse(InputStream stream, int maxBytes) {
        return readAtMost(stream, maxBytes);
    }

    // Rethrows checked exceptions such as IOException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
