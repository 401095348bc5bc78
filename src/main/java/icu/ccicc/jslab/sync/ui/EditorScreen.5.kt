package icu.ccicc.jslab.sync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import icu.ccicc.jslab.sync.R
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController
import kotlin.ranges.coerceAtLeast

// Search bar of the editor; the replace row is only shown when showReplace is set.
@Composable
private fun SearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    replaceQuery: String,
    onReplaceQueryChange: (String) -> Unit,
    matchCase: Boolean,
    onMatchCaseChange: () -> Unit,
    showReplace: Boolean,
    onToggleReplace: () -> Unit,
    controller: JavaScriptEditorController,
    readOnly: Boolean,
    onClose: () -> Unit,
) {
    val status = controller.status
    // Shared by both fields. Without this, capitalization and autocorrect could change what was
    // typed, so the search and replacement text would not match the code exactly.
    val textOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                label = { Text(text = stringResource(R.string.search)) },
                trailingIcon = {
                    TextButton(onClick = onMatchCaseChange) {
                        // Bold text is the only visual sign that match case is on.
                        Text(
                            text = stringResource(R.string.search_match_case),
                            fontWeight = if (matchCase) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                },
                singleLine = true,
                keyboardOptions = textOptions,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) {
                Icon(Icons.Rounded.Close, contentDescription = null)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A negative match count is shown as 0. The arrow and replace buttons below also stay
            // disabled unless the count is above 0.
            Text(
                text = "${status.matchIndex}/${status.matches.coerceAtLeast(0)}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // remember keeps the same lambda across recompositions, so IconButton is not handed a
            // new onClick each time. A new controller produces a new lambda. This button steps to
            // the previous match.
            IconButton(onClick = remember(controller) { {
                controller.nextMatch(previous = true)
            } }, enabled = status.matches > 0) {
                Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null)
            }
            IconButton(onClick = remember(controller) { {
                controller.nextMatch()
            } }, enabled = status.matches > 0) {
                Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = null)
            }
            TextButton(onClick = onToggleReplace) {
                Text(text = stringResource(R.string.replace))
            }
        }
        if (showReplace) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = replaceQuery,
                    onValueChange = onReplaceQueryChange,
                    label = { Text(text = stringResource(R.string.replace)) },
                    singleLine = true,
                    keyboardOptions = textOptions,
                    modifier = Modifier.weight(1f),
                )
                // Keyed on replaceQuery as well as controller because the lambda captures the
                // replacement text. Keyed on controller alone, it would keep replacing with the
                // text from the first composition.
                TextButton(
                    onClick = remember(replaceQuery, controller) { {
                        controller.replaceCurrent(replaceQuery)
                    } },
                    enabled = !readOnly && status.matches > 0,
                ) {
                    Text(text = stringResource(R.string.replace))
                }
                TextButton(
                    onClick = remember(replaceQuery, controller) { {
                        controller.replaceAll(replaceQuery)
                    } },
                    enabled = !readOnly && status.matches > 0,
                ) {
                    Text(text = stringResource(R.string.replace_all))
                }
            }
        }
    }
}
