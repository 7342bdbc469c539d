/*
 * Passes each SteamAuthStage to progress, together with the captured isProd flag and session.
 */
package aura.obfuscated

/** 将认证阶段转发给 [progress]。 */
private class ProgressForwarder(
    private val isProd: Boolean,
    private val session: SteamGateway,
) : Function1<SteamAuthStage, Unit> {
    override fun invoke(p1: SteamAuthStage) = progress(isProd, session, p1)
}
