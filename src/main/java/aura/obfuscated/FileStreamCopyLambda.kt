/*
 * Opens a stream from the provider and copies it into the file through the owner's copyStream,
 * reporting progress. A sibling coroutine, started undispatched so it is already waiting, closes
 * the stream if the scope is cancelled, which can unblock a stalled read. I/O and security
 * failures become a FILE_READ ClientSetupException, while a ClientSetupException passes through
 * unchanged.
 */
package aura.obfuscated

import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class FileStreamCopyLambda(
    private val owner: InstallerSpec,
    private val streamProvider: () -> InputStream,
    private val file: File,
    private val onProgress: (ClientSetupProgress) -> Unit,
) {
    suspend fun CoroutineScope.runSuspend() {
        val stream =
            try {
                // Failures while opening the stream are mapped the same way as failures while
                // copying.
                streamProvider()
            } catch (e: ClientSetupException) {
                throw e
            } catch (e: IOException) {
                throw ClientSetupException(NetworkErrorKind.FILE_READ, cause = e)
            } catch (e: SecurityException) {
                throw ClientSetupException(NetworkErrorKind.FILE_READ, cause = e)
            }
        // Closes the stream once this scope is cancelled.
        val closeJob = launch(start = CoroutineStart.UNDISPATCHED) {
            StreamCloseLambda(stream).run { runSuspend() }
        }
        try {
            try {
                stream.use {
                    owner.copyStream(
                        stream,
                        file,
                        null,
                        onProgress,
                        useSizeFrom = true,
                    )
                }
            } catch (e: ClientSetupException) {
                throw e
            } catch (e: IOException) {
                throw ClientSetupException(NetworkErrorKind.FILE_READ, cause = e)
            } catch (e: SecurityException) {
                throw ClientSetupException(NetworkErrorKind.FILE_READ, cause = e)
            }
        } finally {
            // Cancelling the watcher makes it close the stream a second time after use already
            // closed it, and runCatching swallows any failure from that second close.
            closeJob.cancel()
        }
    }
}
