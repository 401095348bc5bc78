/*
 * Waits for an optional restore job to finish, then starts discovery if the draft loaded.
 */
package icu.ccicc.jslab.sync

import kotlinx.coroutines.Job

internal suspend fun restoreThenDiscover(restoring: Job?, viewModel: SyncViewModel) {
    restoring?.join()
    if (viewModel.draftLoaded) viewModel.startDiscovery()
}
