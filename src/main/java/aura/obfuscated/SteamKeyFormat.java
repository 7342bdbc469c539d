package aura.obfuscated;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a key of the form steam-&lt;appId&gt;-&lt;depotId&gt;.
 */
public final class SteamKeyFormat {

    @NotNull
    public static final String format(long appId, int depotId) {
        // Example: appId 440 and depotId 441 give steam-440-441.
        return "steam" + "-" + appId + "-" + depotId;
    }
}
