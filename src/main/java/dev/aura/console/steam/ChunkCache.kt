package dev.aura.console.steam

import `in`.dragonbra.javasteam.types.ChunkData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Fair scheduler with a byte budget and a bounded buffer pool for concurrent chunk downloads.
 */
class ChunkCache internal constructor(
    private val concurrency: Int = 4,
    private val maxBytes: Long = 32L * 1024 * 1024,
) {
    /** A queued request for one chunk slot; [ready] completes when the slot is granted. */
    class Reservation internal constructor(
        val size: Int,
        internal val sequence: Long,
    ) {
        internal val ready = CompletableDeferred<Unit>()
        internal var released = false
    }

    /** A queue of chunk reservations scheduled fairly against the other workers. */
    inner class ChunkWorker internal constructor(
        val workerId: Long,
        internal val order: Long,
    ) {
        internal val reservations = ArrayDeque<Reservation>()
        internal var inFlight = 0
        internal var priority = 0.0

        /**
         * Waits for a slot, then borrows a working buffer of the uncompressed size for the duration
         * of [action]. The buffer is returned to [ChunkCache]'s bounded pool afterward.
         */
        suspend fun <T> downloadChunk(chunk: ChunkData, action: suspend (ByteArray) -> T): T {
            require(chunk.compressedLength in 1..16 * 1024 * 1024 &&
                chunk.uncompressedLength in 1..16 * 1024 * 1024)
            // Memory cost estimate: three times the compressed size plus the uncompressed size.
            val reservation = Reservation(
                size = chunk.compressedLength,
                sequence = chunk.compressedLength.toLong() * 3 + chunk.uncompressedLength,
            )
            var working: ByteArray? = null
            try {
                currentCoroutineContext().ensureActive()
                synchronized(lock) {
                    check(this in workers)
                    if (reservations.isEmpty() && inFlight == 0)
                        priority = maxOf(priority, floor)
                    reservations.addLast(reservation)
                    scheduleNext()
                }
                reservation.ready.await()
                // A cancel after the grant still passes through finally, which frees the slot.
                currentCoroutineContext().ensureActive()
                working = takeBuffer(chunk.uncompressedLength)
                return action(working)
            } finally {
                working?.let(::returnBuffer)
                synchronized(lock) {
                    // Granted reservations give back their slot and cost. Ungranted ones,
                    // cancelled while queued, are only dequeued.
                    if (reservation.released) {
                        inFlight--
                        activeCount--
                        bytesInUse -= reservation.sequence
                    } else {
                        reservations.remove(reservation)
                    }
                    scheduleNext()
                }
            }
        }
    }

    private val lock = Any()
    private val workers = mutableListOf<ChunkWorker>()
    private var nextId = 0L
    private var floor = 0.0
    private var activeCount = 0
    private var bytesInUse = 0L
    private var draining = false
    private val pool = ArrayDeque<ByteArray>()
    private var pooledBytes = 0

    init {
        require(concurrency > 0 && maxBytes > 0)
    }

    /** While draining, only one chunk runs at a time and the pool keeps at most one buffer. */
    fun setDraining(value: Boolean) = synchronized(lock) {
        if (draining != value) {
            draining = value
            if (value) {
                pool.clear()
                pooledBytes = 0
            }
            scheduleNext()
        }
    }

    /** Empties the buffer pool and returns the number of bytes it held. */
    fun clear(): Int = synchronized(lock) {
        val released = pooledBytes
        pool.clear()
        pooledBytes = 0
        released
    }

    /** Registers a worker for the duration of [action] and removes it afterward. */
    internal suspend fun <T> withReservation(workerId: Long, action: suspend (ChunkWorker) -> T): T {
        val worker = synchronized(lock) {
            ChunkWorker(workerId, nextId++).also { workers.add(it) }
        }
        try {
            return coroutineScope { action(worker) }
        } finally {
            synchronized(lock) {
                // coroutineScope waits for every child of action, so every reservation should be
                // resolved by now.
                check(worker.reservations.isEmpty() && worker.inFlight == 0)
                workers.remove(worker)
                // With no workers left, the floor starts again at zero.
                if (workers.isEmpty()) floor = 0.0
                scheduleNext()
            }
        }
    }

    /**
     * Score is the worker's priority (never below floor) plus its head reservation size. The
     * lowest workerId/order worker has that size halved: priority 10 and size 1000 scores 1010, or
     * 510 for that worker.
     */
    private fun computeScore(minimum: ChunkWorker, current: ChunkWorker): Double =
        maxOf(current.priority, floor) +
            current.reservations.first().size.toDouble() / if (current === minimum) 2.0 else 1.0

    private fun scheduleNext() {
        while (activeCount < if (draining) 1 else concurrency) {
            // In-flight workers count as waiting so they can still be the minimum and still hold
            // the floor down.
            val waiting = workers.filter { it.inFlight > 0 || it.reservations.isNotEmpty() }
            val minimum = waiting.minWithOrNull(
                compareBy<ChunkWorker> { it.workerId }.thenBy { it.order },
            ) ?: return
            val candidate = waiting
                .filter { it.reservations.isNotEmpty() }
                .minWithOrNull(compareBy<ChunkWorker> { computeScore(minimum, it) }
                    .thenBy { it.workerId }.thenBy { it.order }) ?: return
            val next = candidate.reservations.first()
            // A reservation larger than the whole budget may still run when nothing else is active.
            if (activeCount > 0 && bytesInUse + next.sequence > maxBytes) return
            // Stores the score it was picked with, so each grant pushes that worker's next turn
            // later.
            candidate.priority = computeScore(minimum, candidate)
            candidate.reservations.removeFirst()
            candidate.inFlight++
            activeCount++
            bytesInUse += next.sequence
            // Set before completing so the finally block in downloadChunk releases the budget only
            // for granted reservations.
            next.released = true
            floor = maxOf(floor, waiting.minOf { it.priority })
            next.ready.complete(Unit)
        }
    }

    private fun takeBuffer(size: Int): ByteArray = synchronized(lock) {
        // Only an exact size match is reused.
        pool.firstOrNull { it.size == size }?.also {
            pool.remove(it)
            pooledBytes -= it.size
        }
    } ?: ByteArray(size)

    private fun returnBuffer(buffer: ByteArray) = synchronized(lock) {
        val capacity = (if (draining) 1 else 4) * 1024 * 1024
        val entryLimit = if (draining) 1 else concurrency
        // buffers larger than the pool capacity are never pooled
        if (buffer.size <= capacity) {
            // Evicts oldest buffers until both the byte cap and entry limit hold. With capacity 4
            // MiB, 3 MiB pooled and a 2 MiB buffer returned, eviction runs until at most 2 MiB
            // remains.
            while (pool.isNotEmpty() && (
                    pooledBytes + buffer.size > capacity || pool.size >= entryLimit)) {
                pooledBytes -= pool.removeFirst().size
            }
            pool.addLast(buffer)
            pooledBytes += buffer.size
        }
    }
}
