/*
 * Supplies the batch script and state-name sets for installing Ubisoft Connect, handing file work
 * to SetupFiles. createTask stages the installer in workDir under the setup folder name, together
 * with the script. The script reports progress by rewriting setup-status.txt, and getFileEntry
 * reads a status value from the File it is given.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 1)
public final class UbisoftSetupScript {
    @NotNull
    public static final UbisoftSetupScript INSTANCE;
    /**
     * Guest-side path of the setup folder. createTask passes the same folder name without the
     * drive prefix.
     */
    @NotNull
    public static final String SETUP_DIR = "C:\\.aura-ubisoft-setup";

    @NotNull
    public final Set<String> getKeepNames() {
        return SetupFiles.INSTANCE.getAllStates();
    }

    @NotNull
    public final Set<String> getDeleteNames() {
        return SetupFiles.INSTANCE.getTerminalStates();
    }

    @Nullable
    public final String getFileEntry(@NotNull File status) {
        return SetupFiles.INSTANCE.readSetupStatus(status);
    }

    @NotNull
    public final StagedDependencySetup createTask(@NotNull File workDir, @NotNull File installer) {
        return SetupFiles.INSTANCE.prepareInstallation(
                workDir,
                installer,
                UbisoftLauncherLocator.INSTANCE.getInstallerInfo(),
                ".aura-ubisoft-setup",
                this.getInstallScript()
        );
    }

    /**
     * Builds the Windows batch text. Every path ends in the wait_for_host loop, which pauses
     * forever so the session stays open until the host closes it.
     */
    @NotNull
    public final String getInstallScript() {
        String gameLauncherDir = "C:\\Program Files (x86)\\Ubisoft\\Ubisoft Game Launcher";
        // errorlevel N holds for exit codes of N or more, so 2 is tested before 1: a code of 2 or
        // more means the install failed, and exactly 1 means it was cancelled. The WOW6432Node
        // query runs only if the first registry query failed, and its result decides
        // registration_failed. The cancelled label falls straight through into wait_for_host.
        return "@echo off\n" +
                "setlocal\n" +
                "title Ubisoft Connect installation\n" +
                "cd /d \"" + SETUP_DIR + "\"\n" +
                ">setup-status.txt echo INSTALLING\n" +
                "echo Installing Ubisoft Connect. Please wait...\n" +
                "start \"\" /wait \"" + SETUP_DIR + "\\UbisoftConnectInstaller.exe\" /S /D=" + gameLauncherDir + "\n" +
                "if errorlevel 2 goto install_failed\n" +
                "if errorlevel 1 goto cancelled\n" +
                "set \"client=" + gameLauncherDir + "\\UbisoftConnect.exe\"\n" +
                "if not exist \"%client%\" set \"client=" + gameLauncherDir + "\\upc.exe\"\n" +
                "if not exist \"%client%\" set \"client=" + gameLauncherDir + "\\Uplay.exe\"\n" +
                "if not exist \"%client%\" goto install_failed\n" +
                "reg query \"HKLM\\Software\\Ubisoft\\Launcher\" /v InstallDir >nul 2>&1\n" +
                "if errorlevel 1 reg query \"HKLM\\Software\\WOW6432Node\\Ubisoft\\Launcher\" /v InstallDir >nul 2>&1\n" +
                "if errorlevel 1 goto registration_failed\n" +
                ">setup-status.txt echo INSTALLED\n" +
                "goto wait_for_host\n" +
                ":install_failed\n" +
                ">setup-status.txt echo INSTALL_FAILED\n" +
                "echo Ubisoft Connect installation did not finish. Close this session and retry in Aura.\n" +
                "goto wait_for_host\n" +
                ":registration_failed\n" +
                ">setup-status.txt echo REGISTRATION_FAILED\n" +
                "echo Ubisoft Connect registration did not finish.\n" +
                "goto wait_for_host\n" +
                ":cancelled\n" +
                ">setup-status.txt echo CANCELLED\n" +
                ":wait_for_host\n" +
                "rem Aura closes this setup session, checks the saved registry and launches the game.\n" +
                "rem Keep the root guest alive until that handoff; no user paths or game args enter cmd.\n" +
                "pause >nul\n" +
                "goto wait_for_host\n";
    }

    static {
        UbisoftSetupScript instance = new UbisoftSetupScript();
        INSTANCE = instance;
    }
}
