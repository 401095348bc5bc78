/*
 * Enumerates two destinations, each pairing a display title string with an outlined Material icon
 * for rendering.
 */
package icu.ccicc.jslab.sync.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Destination(val title: String, val icon: ImageVector) {
    Workspace("首页", Icons.Outlined.Home),
    Settings("设置", Icons.Outlined.Tune),
}
