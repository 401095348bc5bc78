/*
 * Holds a script list, its row callbacks and the link state. When invoked with an index, it
 * composes a ScriptRow for the script at that index. The callbacks and availability flag pass
 * through unchanged.
 */
package icu.ccicc.jslab.sync.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.protocol.ScriptFile

// Renders one row of the workspace script list.
internal class WorkspaceItemContent(
    private val items: List<ScriptFile>,
    private val available: Boolean,
    private val onOpen: (ScriptFile) -> Unit,
    private val onRename: (ScriptFile) -> Unit,
    private val onDelete: (ScriptFile) -> Unit,
    private val onExport: (ScriptFile) -> Unit,
    private val link: LinkState,
    private val onStorage: (ScriptFile) -> Unit
) {
    /**
     * index must be inside items, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // storageCapable is read from link each time a row composes.
        ScriptRow(
            file = items[index],
            available = available,
            onOpen = onOpen,
            onRename = onRename,
            onDelete = onDelete,
            onExport = onExport,
            storageCapable = link.scriptStorageSupported,
            onStorage = onStorage
        )
    }
}
