/*
 * Immutable snapshot of a setup run's progress, which describe formats into one key=value line.
 */
package aura.obfuscated

data class VisualCppInstallProgress(
    val phase: SetupPhase,
    val quietSeconds: Long,
    val logBytes: Long,
    val exitCode: String?,
    val errorCode: String?,
    val resultCode: String?,
) {
    /**
     * Missing codes print as ?.
     */
    fun describe(): String =
        "phase=$phase; log_bytes=$logBytes; quiet_s=$quietSeconds; " +
            "exit=${exitCode ?: "?"}; error=${errorCode ?: "?"}; result=${resultCode ?: "?"}"
}
