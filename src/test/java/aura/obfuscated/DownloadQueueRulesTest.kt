/*
 * Builds DownloadQueue directly, with lambdas standing in for persistence and work scheduling.
 * Each test checks through state.value that the removed keys change only after their save
 * succeeds.
 */
package aura.obfuscated

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the queue rests on: a failed save keeps the records; a cleanup saves its keys only once it succeeded. */
class DownloadQueueRulesTest {
    @Test
    fun failedSaveKeepsTheRemovedRecords() = runBlocking {
        // saveRemoved always throws, so markRemoved(1, 20) fails and removed keeps only the
        // initial key.
        val queue = DownloadQueue(setOf("steam-1-10"), saveRemoved = { error("disk full") }, enqueueDownload = { _, _ -> }, cancelWork = {})
        assertTrue(runCatching { queue.markRemoved(1, 20) }.isFailure)
        assertEquals(setOf("steam-1-10"), queue.state.value.removed)
    }

    @Test
    fun exclusiveOperationHidesEveryOwnersRecordOnlyWhenItSucceeds() = runBlocking {
        val saved = mutableListOf<Set<String>>()
        // queryDownloads reports owner 2 for any id, so a successful runExclusive(1, 10) removes
        // both steam-1-10 and steam-2-10.
        val queue = DownloadQueue(emptySet(), { saved += it }, { _, _ -> }, {}, queryDownloads = { setOf(SteamKeyFormat.format(2, it)) })
        assertTrue(runCatching { queue.runExclusive(1, 10) { error("files in use") } }.isFailure)
        assertTrue(saved.isEmpty())
        assertTrue(queue.state.value.cancelling.isEmpty())

        queue.runExclusive(1, 10) {}
        assertEquals(setOf("steam-1-10", "steam-2-10"), queue.state.value.removed)
    }
}
