package aura.obfuscated

/**
 * Lets a LocalizedStrings be passed wherever a String-to-String localizer is expected.
 */
internal class MessageFunction(
    private val resolver: StringResolver,
) : (String) -> String {
    override fun invoke(text: String): String = resolver.localize(text)
}
