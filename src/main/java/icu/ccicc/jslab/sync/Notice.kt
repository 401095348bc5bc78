/*
 * A text message flagged as error or not, with a random id.
 */
package icu.ccicc.jslab.sync

import java.util.UUID

data class Notice(
    val text: String,
    val error: Boolean = false,
    val id: String = UUID.randomUUID().toString(),
)
