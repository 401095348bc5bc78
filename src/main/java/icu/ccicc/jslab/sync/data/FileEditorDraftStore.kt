/*
 * Keeps one saved editor draft in one of two atomic files: ScriptData drafts go to a sibling file
 * named after the given file plus ".script-data", and all others go to the given file. Reads try
 * the more recently modified file first, and a successful write deletes the other file. A mutex
 * runs every read and write one at a time on the IO dispatcher.
 */
package icu.ccicc.jslab.sync.data

import android.util.AtomicFile
import icu.ccicc.jslab.sync.EditorKind
import icu.ccicc.jslab.sync.protocol.decodeUtf8
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileEditorDraftStore(file: File) : EditorDraftStore {
    /**
     * For "draft.json" this is "draft.json.script-data" in the same directory.
     */
    private val storageFile = AtomicFile(File(file.parentFile, "${file.name}.script-data"))
    private val file = AtomicFile(file)
    private val mutex = Mutex()

    override suspend fun read(): SavedEditorDraft? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Newest file first; files that cannot be read or decoded are skipped.
                listOf(file, storageFile)
                    .sortedByDescending { atomicFile -> atomicFile.baseFile.lastModified() }
                    .firstNotNullOfOrNull { atomicFile ->
                        runCatching {
                            // A missing base file has lastModified 0, so it sorts last, and its
                            // openRead failure is caught here.
                            atomicFile.openRead().use { stream -> decodeDraft(decodeUtf8(stream.readBytes())) }
                        }.getOrNull()
                    }
            }
        }

    override suspend fun write(draft: SavedEditorDraft?) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (draft == null) {
                    file.delete()
                    storageFile.delete()
                    return@withContext
                }
                val target = if (draft.document.kind == EditorKind.ScriptData) storageFile else file
                val inactive = if (draft.document.kind == EditorKind.ScriptData) file else storageFile
                val stream = target.startWrite()
                try {
                    stream.write(encodeDraft(draft).toByteArray(Charsets.UTF_8))
                    target.finishWrite(stream)
                    // Deletion happens only after finishWrite, so a failed write leaves the
                    // previous draft readable.
                    inactive.delete()
                } catch (error: Exception) {
                    target.failWrite(stream)
                    throw error
                }
            }
        }
    }
}
