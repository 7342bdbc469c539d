package aura.obfuscated

/**
 * A composable lambda handed to the Java controls as the JVM FunctionN they take. Kotlin's own cast
 * to a function type checks the arity and refuses Compose's lambdas, which implement several
 * arities at once.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> javaLambda(content: Any): T = content as T
