/*
 * Holds the fixed description of the Steam client installer and its status strings, and offers
 * three operations on a Windows prefix: finding an installed Steam executable whose PE image is
 * x86 or x64, staging an installer job driven by a batch script, and reading a status file. The
 * script writes INSTALLING, then INSTALLED or INSTALL_FAILED, to setup-status.txt and then idles
 * until the host stops it. readStatusFile recognizes only the launch statuses.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import com.winlator.core.SteamPeArchitecture;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class SteamSetupManager {
    @NotNull
    public static final SteamSetupManager INSTANCE;
    @NotNull
    public static final String defaultSteamPath;
    @NotNull
    public static final String executableKey;
    @NotNull
    public static final String bootstrapKey;
    @NotNull
    public static final String statusKey;
    @NotNull
    public static final ClientSetupPackage steamSetupSpec;
    @NotNull
    public static final String steamLaunchArgs;

    /**
     * Every value readStatusFile can return; any other file content becomes null.
     */
    @NotNull
    public static final Set<String> launchStatuses = SetsKt.setOf("PREPARED", "CONFIGURING_PROXY", "PROXY_SETUP_FAILED", "STARTING_CLIENT", "WAITING_FOR_CLIENT_LOGIN", "CLIENT_SESSION_AVAILABLE", "WAITING_FOR_CLIENT_IPC", "CLIENT_IPC_READY", "CLIENT_PROBE_START_FAILED", "CLIENT_IPC_FAILED", "CLIENT_IPC_TIMEOUT", "GAME_STARTING", "GAME_STARTED", "CLIENT_START_FAILED", "CLIENT_EXITED", "GAME_START_FAILED", "INVALID_CONFIGURATION");
    /**
     * Subset of launchStatuses naming the client probe and IPC failures; assigned in the static
     * block.
     */
    @NotNull
    public static final Set<String> failureStatuses;
    public static final int STABILITY_PARAMS;

    @NotNull
    public final ClientSetupPackage getSetupSource() {
        return steamSetupSpec;
    }

    @Nullable
    public final File findCompatibleExecutable(@NotNull File prefixDir) {
        prefixDir.getClass();
        // The prefix is wrapped as a single SteamClientPrefix so the shared scanner searches only
        // this directory.
        Iterable installations = SteamLibraryScanner.INSTANCE.findInstallations(CollectionsKt.listOf(new SteamClientPrefix(1, "Aura", prefixDir, MapsKt.emptyMap())));
        Collection executables = new ArrayList(CollectionsKt.collectionSizeOrDefault(installations, 10));
        Iterator installationIterator = installations.iterator();

        while (installationIterator.hasNext()) {
            SteamClientInstallation installation = (SteamClientInstallation) installationIterator.next();
            File executable = installation.getExecutable();
            executables.add(executable);
        }

        // Executables are checked in scanner order and the first whose architecture reads as X86
        // or X64 is returned; the result is null when none qualifies or nothing is installed.
        Iterator executableIterator = ((Iterable) executables).iterator();

        Object compatible;
        while (true) {
            if (executableIterator.hasNext()) {
                Object candidate = executableIterator.next();
                File candidateFile = (File) candidate;
                // Only x86 and x64 PE images are usable
                if (!SetsKt.setOf("X86", "X64").contains(SteamPeArchitecture.INSTANCE.read(candidateFile.toPath()))) {
                    continue;
                }

                compatible = candidate;
                break;
            }

            // Reached only once the iterator is exhausted.
            compatible = null;
            break;
        }

        return (File) compatible;
    }

    @NotNull
    public final StagedDependencySetup createInstallerJob(@NotNull File prefixDir, @NotNull File outputDir) {
        prefixDir.getClass();
        outputDir.getClass();
        // The script runs SteamSetup.exe with /S and /D options, counts an exit code of 1 or more
        // or a missing steam.exe as failure, and then loops on pause so the window stays open and
        // the status file can be read before the host ends it.
        return SetupFiles.INSTANCE.prepareInstallation(prefixDir, outputDir, steamSetupSpec, ".aura-steam-setup", "@echo off\nsetlocal\ntitle Steam installation\ncd /d \"C:\\.aura-steam-setup\"\n>setup-status.txt echo INSTALLING\necho Installing the official Steam client. Please wait...\nstart \"\" /wait \"C:\\.aura-steam-setup\\SteamSetup.exe\" /S /D=C:\\Program Files (x86)\\Steam\nif errorlevel 1 goto failed\nif not exist \"C:\\Program Files (x86)\\Steam\\steam.exe\" goto failed\n>setup-status.txt echo INSTALLED\ngoto wait_for_host\n:failed\n>setup-status.txt echo INSTALL_FAILED\n:wait_for_host\npause >nul\ngoto wait_for_host\n");
    }

    @NotNull
    public final Set<String> getLaunchStatuses() {
        return launchStatuses;
    }

    @NotNull
    public final Set<String> getFailureStatuses() {
        return failureStatuses;
    }

    @Nullable
    public final String readStatusFile(@NotNull File file) {
        file.getClass();
        // Any exception while checking or reading the file yields null instead of propagating.
        try {
            // Only a small regular file holding a known status is accepted
            if (!Files.isSymbolicLink(file.toPath()) && file.isFile() && file.length() <= 64L) {
                // Trimming removes surrounding whitespace such as the line break echo leaves, so
                // "GAME_STARTED" followed by CR LF matches GAME_STARTED.
                String status = StringsKt.trim(FilesKt.readText(file, Charsets.US_ASCII)).toString();
                return launchStatuses.contains(status) ? status : null;
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    static {
        SteamSetupManager instance = new SteamSetupManager();
        INSTANCE = instance;
        // defaultSteamPath matches the /D install directory in the installer script.
        defaultSteamPath = "C:\\Program Files (x86)\\Steam";
        executableKey = "aura_steam_executable";
        bootstrapKey = "aura_steam_bootstrap";
        statusKey = "aura_steam_status";
        steamSetupSpec = new ClientSetupPackage("SteamSetup.exe", "https://cdn.akamai.steamstatic.com/client/installer/SteamSetup.exe", "7d3654531c32d941b8cae81c4137fc542172bfa9635f169cb392f245a0a12bcb", SetsKt.setOf(new String[]{"cdn.akamai.steamstatic.com", "cdn.fastly.steamstatic.com"}), 67108864L);
        steamLaunchArgs = "-forcemanifestsuffix win64 -allosarches";
        failureStatuses = SetsKt.setOf(new String[]{"CLIENT_PROBE_START_FAILED", "CLIENT_IPC_FAILED", "CLIENT_IPC_TIMEOUT"});
        STABILITY_PARAMS = 8;
    }
}
