/*
 * Prepares the install of a Visual C++ MFC runtime for one CPU architecture. It picks the
 * redistributable from VcRedistDetector and generates a Windows batch script. Both go to
 * SetupFiles.prepareInstallation, and then installer logs are cleared from the directory holding
 * the returned task's status file. The script runs the installer quietly and records its exit code
 * in installer-exit.txt. It writes INSTALLING, INSTALLED, INSTALL_FAILED or CANCELLED to
 * setup-status.txt, then pauses in a loop until the session is closed. The $default methods supply
 * Kotlin default arguments.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.File;
import java.util.Locale;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
   parameters = 1
)
public final class VcRuntimeInstaller {
   @NotNull
   public static final VcRuntimeInstaller INSTANCE = new VcRuntimeInstaller();

   /**
    * Bit 8 of the mask marks the fourth parameter as omitted, so leaveReadyForHost defaults to
    * true. No other parameter has a default.
    */
   public static StagedDependencySetup installRuntime$default(VcRuntimeInstaller installer, File sdcardDir, File filesDir, CpuArch arch, boolean leaveReadyForHost, int mask, Object marker) {
      if ((mask & 8) != 0) {
         leaveReadyForHost = true;
      }

      return installer.installRuntime(sdcardDir, filesDir, arch, leaveReadyForHost);
   }

   @NotNull
   public final StagedDependencySetup installRuntime(@NotNull File sdcardDir, @NotNull File filesDir, @NotNull CpuArch arch, boolean leaveReadyForHost) {
      ClientSetupPackage redist = VcRedistDetector.INSTANCE.createRedistInfo(arch);
      StagedDependencySetup task = SetupFiles.INSTANCE.prepareInstallation(sdcardDir, filesDir, redist, this.installerFileName(arch), this.buildInstallerScript(arch, leaveReadyForHost));
      LogFiles logFiles = LogFiles.INSTANCE;
      File parentFile = task.getStatus().getParentFile();
      logFiles.deleteInstallerLogs(parentFile);
      return task;
   }

   /**
    * Bit 2 of the mask marks leaveReadyForHost, the second parameter, as omitted and defaults it
    * to true.
    */
   public static String buildInstallerScript$default(VcRuntimeInstaller installer, CpuArch arch, boolean leaveReadyForHost, int mask, Object marker) {
      if ((mask & 2) != 0) {
         leaveReadyForHost = true;
      }

      return installer.buildInstallerScript(arch, leaveReadyForHost);
   }

   // Windows batch script that installs the runtime silently and reports its state through files in the install directory.
   @NotNull
   public final String buildInstallerScript(@NotNull CpuArch arch, boolean leaveReadyForHost) {
      // X64, for example, gives C:\.aura-vc-mfc-x64-setup. This is the same name installerFileName
      // passes to prepareInstallation.
      String installDir = "C:\\" + this.installerFileName(arch);
      String installerFile = VcRedistDetector.INSTANCE.createRedistInfo(arch).getFilename();
      // The /log switch is added only when leaveReadyForHost is true. Otherwise the installer is
      // given no log path.
      String logArgument = leaveReadyForHost ? "/log \"" + installDir + "\\installer.log\"" : "";
      // X64 checks system32. Any other architecture checks syswow64, where 32-bit DLLs live on
      // 64-bit Windows.
      String architectureDirectory = arch == CpuArch.X64 ? "system32" : "syswow64";
      // Exit codes 0 and 3010 (success, reboot required) lead to the file check, and 1602 and 1223
      // (user cancelled) lead to CANCELLED. Any other code is INSTALL_FAILED. INSTALLED also needs
      // both mfc140.dll and mfc140u.dll to be present. trimIndent strips the shared indentation
      // and the outer blank lines, and the final newline is added back.
      String script = StringsKt.trimIndent("\n            @echo off\n            setlocal\n            title Microsoft Visual C++ installation\n            cd /d \"" + installDir + "\"\n            >setup-status.txt echo INSTALLING\n            echo Installing Microsoft Visual C++ " + arch.name() + " silently. Please wait...\n            echo Aura shows installation progress on the game poster.\n            echo Keep Aura in the foreground; opening its menu or switching apps pauses installation.\n            start \"\" /wait \"" + installDir + "\\" + installerFile + "\" /install /quiet /norestart " + logArgument + "\n            set \"result=%errorlevel%\"\n            >installer-exit.txt echo %result%\n            echo Installer exit code: %result%\n            if \"%result%\"==\"1602\" goto cancelled\n            if \"%result%\"==\"1223\" goto cancelled\n            if \"%result%\"==\"0\" goto verify_files\n            if \"%result%\"==\"3010\" goto verify_files\n            goto install_failed\n            :verify_files\n            if not exist \"C:\\windows\\" + architectureDirectory + "\\mfc140.dll\" goto install_failed\n            if not exist \"C:\\windows\\" + architectureDirectory + "\\mfc140u.dll\" goto install_failed\n            >setup-status.txt echo INSTALLED\n            goto wait_for_host\n            :install_failed\n            >setup-status.txt echo INSTALL_FAILED\n            echo Runtime installation did not finish. Close this session and retry in Aura.\n            goto wait_for_host\n            :cancelled\n            >setup-status.txt echo CANCELLED\n            :wait_for_host\n            rem Aura verifies PE architecture before starting the original game in a new session.\n            pause >nul\n            goto wait_for_host\n        ") + '\n';
      return script;
   }

   public final String installerFileName(CpuArch arch) {
      String archName = arch.name();
      Locale locale = Locale.ROOT;
      String lowerName = archName.toLowerCase(locale);
      return ".aura-vc-mfc-" + lowerName + "-setup";
   }
}
