/*
 * Reads homePageRequest from the screen state and resets the destination int state to 0 when a
 * request is pending.
 */
package icu.ccicc.jslab.sync.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import icu.ccicc.jslab.sync.ScreenState

class HomePageRedirect(
    private val state: State<ScreenState>,
    private val destination: MutableIntState
) {
    suspend fun run() {
        val request = state.value.homePageRequest
        // Only positive values count as a request, so zero or negative leaves the destination
        // unchanged.
        if (request > 0) destination.intValue = 0
    }
}
