package aura.obfuscated

/** Suspend reference to [RateLimiter.checkpoint] bound to [receiver]. */
internal fun checkpointReference(receiver: RateLimiter): suspend (Int) -> Unit = receiver::checkpoint
