/*
 * Progress snapshot for chunked transfers, with a clamped fraction.
 */
package icu.ccicc.jslab.sync.protocol

data class TransferProgress(val label: String, val bytes: Long, val total: Long) {
    val fraction: Float
        get() = if (total == 0L) 1f else (bytes.toFloat() / total).coerceIn(0f, 1f)
}
