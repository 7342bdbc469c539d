/*
 * Builds the fixed list of runtime component entries, each with an id, display name, version and
 * install source. buildAll puts the app's own entry first and the Vulkan entry last, with bundled
 * entries at fixed versions in between. Three entries come from the installed-component snapshot
 * through createFromRegistry. Each of these shows the version of a qualifying offer when the
 * snapshot has one, and the kind's default version otherwise.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class ComponentCatalog {
    public static int $stable;

    @NotNull
    public static final ComponentCatalog INSTANCE;

    static {
        ComponentCatalog iNSTANCE = new ComponentCatalog();
        INSTANCE = iNSTANCE;
    }

    @NotNull
    public final List<RuntimeVersionEntry> buildAll(@NotNull String versionName, int versionCode, @NotNull ComponentSnapshot snapshot) {
        // The version text joins name and code, so "1.4" and 27 give "1.4 (27)"; the source is APP
        // and no default version is kept.
        RuntimeVersionEntry app = new RuntimeVersionEntry("aura", "Aura", versionName + " (" + versionCode + ")", InstallSource.APP, null);
        RuntimeVersionEntry engine = create("winlator", "Winlator", "11.2");
        // This entry has no version and the SYSTEM source.
        RuntimeVersionEntry vulkan = new RuntimeVersionEntry("system-vulkan", "Vulkan", null, InstallSource.SYSTEM, null);
        // Callers receive the entries in the order built here.
        return CollectionsKt.listOf(new RuntimeVersionEntry[]{app, engine, create("wine", "Proton Wine · ARM64EC", "11.0-2"), create("wine-mono", "Wine Mono", "10.4.1"), create("fexcore", "FEXCore", "2610"), createFromRegistry(snapshot, ComponentKind.DXVK, "DXVK · ARM64EC"), createFromRegistry(snapshot, ComponentKind.VKD3D, "VKD3D-Proton · ARM64EC"), create("wined3d", "WineD3D", "11.0-2"), create("d7vk", "D7VK", "1.11"), create("d8vk", "D8VK", "1.0"), create("cnc-ddraw", "CNC DDraw", "6.6"), create("turnip", "Turnip · Bionic", "25.2.0-devel (6defe2244c)"), createFromRegistry(snapshot, ComponentKind.QUALCOMM, "Qualcomm Adreno"), create("zink", "Zink · Bionic", "24.3.0-devel"), create("audio", "DirectAudio", "1.3.2"), vulkan});
    }

    public static final RuntimeVersionEntry create(String id, String name, String version) {
        // Bundled entries leave the last field null, while registry entries fill it with the
        // kind's default version.
        return new RuntimeVersionEntry(id, name, version, InstallSource.BUNDLED, null);
    }

    public static final RuntimeVersionEntry createFromRegistry(ComponentSnapshot snapshot, ComponentKind kind, String name) {
        ComponentOffer downloadedEntry;
        InstalledComponent componentEntry = snapshot.getInstalled().get(kind);
        downloadedEntry = componentEntry == null ? null : componentEntry.getOffer();
        // Only a Qualcomm offer for the same kind with a non-blank version counts as an update
        downloadedEntry = downloadedEntry == null ? null : downloadedEntry.getKind() == kind && !StringsKt.isBlank(downloadedEntry.getVersion()) && kind == ComponentKind.QUALCOMM ? downloadedEntry : null;
        // The id is the enum name lowercased with Locale.ROOT, so it does not change with the
        // device locale: DXVK becomes "dxvk".
        String id = kind.name().toLowerCase(Locale.ROOT);
        String updatedVersion = downloadedEntry == null ? null : downloadedEntry.getVersion();
        // Without a qualifying offer the entry is BUNDLED at the default version; with one it is
        // UPDATED at the offer's version. The default version is kept in the last field either
        // way.
        return new RuntimeVersionEntry(id, name, updatedVersion == null ? kind.getDefaultVersion() : updatedVersion, downloadedEntry == null ? InstallSource.BUNDLED : InstallSource.UPDATED, kind.getDefaultVersion());
    }
}
