/*
 * A minimal DocumentsProvider for Robolectric that maps each document id straight to a file under
 * cacheDir/documents. Tests hand its content Uri to code that expects a picker result, then
 * inspect the written file. create registers a provider under a fixed authority and returns the
 * Uri together with its file; reads and writes go through openDocument.
 */
package aura.obfuscated

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric

/** Stands in for the document app a CreateDocument picker returns a Uri of: documents are files in cacheDir/documents. */
class TestDocuments : DocumentsProvider() {
    /**
     * The document id is used as a relative path, so an id with slashes lands in subdirectories.
     */
    private fun file(id: String) = File(context!!.cacheDir, "documents/$id")
    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID))
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID))
    /**
     * Parent directories are made on every open so that a first write can create the file; the
     * mode string, such as "w" or "rwt", is parsed into the descriptor flags.
     */
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
    /**
     * check throws if the file was not there to delete.
     */
    override fun deleteDocument(documentId: String) { check(file(documentId).delete()) }

    companion object {
        private const val AUTHORITY = "dev.aura.console.test.documents"

        /** Registers the provider and returns the document Uri of [name] and its file. */
        fun create(name: String): Pair<Uri, File> {
            val provider = Robolectric.buildContentProvider(TestDocuments::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }).get()
            return DocumentsContract.buildDocumentUri(AUTHORITY, name) to provider.file(name)
        }
    }
}
