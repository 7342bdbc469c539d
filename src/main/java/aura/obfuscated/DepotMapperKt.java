/*
 * Turns a game into a WallpaperKey for the given size from its resolved app id, or returns null
 * when there is none.
 */
package aura.obfuscated;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DepotMapperKt {
    @Nullable
    public static final WallpaperKey toDepotEntry(@NotNull Game game, @NotNull WallpaperSize size) {
        Integer num;
        Integer raw = game.resolveSteamAppId();
        num = raw;
        // Ids outside 1 to 1,499,999,999 count as absent, so 0, negative ids and larger ids also
        // give null.
        if (num != null && (1 > num.intValue() || num.intValue() >= 1500000000)) {
            num = null;
        }
        if (num == null) {
            return null;
        }
        return new WallpaperKey(num.intValue(), size);
    }
}
