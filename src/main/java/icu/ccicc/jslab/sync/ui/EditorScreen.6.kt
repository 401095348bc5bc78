package icu.ccicc.jslab.sync.ui

import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Case-sensitivity toggle shown in the search panel.
@Composable
private fun MatchCaseToggle(checked: Boolean, onToggle: () -> Unit) {
    // The checked value from onCheckedChange is dropped; onToggle's caller decides the next state.
    IconToggleButton(
        checked = checked,
        onCheckedChange = { onToggle() },
        modifier = Modifier.semantics { contentDescription = "区分大小写" }
    ) {
        Text("Aa")
    }
}

// Reads the latest text-change callback held in state.
private fun currentOnTextChange(
    state: State<(String) -> Unit>
): (String) -> Unit = state.value

// Writes a new text value into state.
private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returning Nothing lets callers use this in expression position, and code after the call is
 * treated as unreachable.
 */
private fun rethrow(thrown: Throwable): Nothing {
    throw thrown
}
