/*
 * Checks whether the latest launch's report carries the UBISOFT_WAIT_TRACE_V1 marker and, if it
 * does, writes that report as the one UTF-8 text entry of a zip.
 */
package com.winlator.core

import android.content.Context
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The report of the latest Ubisoft wait-trace launch (marked UBISOFT_WAIT_TRACE_V1), as a zip. */
object UbisoftWaitTrace {
    fun available(context: Context): Boolean =
        RuntimeLaunchDiagnostics.latestLaunch(context)?.report?.contains("UBISOFT_WAIT_TRACE_V1") == true

    fun export(context: Context, output: OutputStream) {
        // Throws IllegalStateException when there is no latest launch or its report lacks the
        // marker, so callers check available first.
        val launch = checkNotNull(RuntimeLaunchDiagnostics.latestLaunch(context)?.takeIf { "UBISOFT_WAIT_TRACE_V1" in it.report })
        val archive = ZipOutputStream(output)
        archive.putNextEntry(ZipEntry("ubisoft-wait-trace.txt"))
        archive.write(launch.report.toByteArray(Charsets.UTF_8))
        archive.closeEntry()
        // Only the zip is finished; the output stream stays open for the caller.
        archive.finish()
    }
}
