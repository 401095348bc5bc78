/*
 * Provides the app's Material 3 theme. It picks light or dark from ThemeMode, where System follows
 * the device setting, then chooses the matching fixed color scheme and a custom type scale and
 * wraps the content in MaterialTheme. Outside edit mode, it also sets the status and navigation
 * bar icon appearance to suit the chosen theme, after each successful composition.
 */
package icu.ccicc.jslab.sync.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import icu.ccicc.jslab.sync.data.ThemeMode

/**
 * Public colors; the light scheme reuses Accent as its primary color.
 */
val Accent = Color(0xFF3B82F6)
val Success = Color(0xFF10B981)

/**
 * Color roles left out of either scheme keep the Material 3 defaults for that light or dark
 * variant.
 */
private val Light = lightColorScheme(
    primary = Accent, onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FF), onPrimaryContainer = Color(0xFF1D4ED8),
    secondary = Color(0xFF64748B), secondaryContainer = Color(0xFFEFF6FF), onSecondaryContainer = Color(0xFF1D4ED8),
    background = Color(0xFFF8FAFC), onBackground = Color(0xFF334155),
    surface = Color.White, onSurface = Color(0xFF334155),
    surfaceVariant = Color(0xFFF1F5F9), onSurfaceVariant = Color(0xFF64748B),
    outline = Color(0xFFCBD5E1), outlineVariant = Color(0xFFE2E8F0)
)

private val Dark = darkColorScheme(
    primary = Color(0xFF60A5FA), onPrimary = Color(0xFF0F172A),
    primaryContainer = Color(0xFF172D4C), onPrimaryContainer = Color(0xFFBFDBFE),
    secondary = Color(0xFFCBD5E1), secondaryContainer = Color(0xFF203956), onSecondaryContainer = Color(0xFFBFDBFE),
    background = Color(0xFF0F172A), onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF182337), onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF243247), onSurfaceVariant = Color(0xFF94A3B8),
    outline = Color(0xFF475569), outlineVariant = Color(0xFF334155)
)

@Composable
fun SyncTheme(mode: ThemeMode = ThemeMode.System, content: @Composable () -> Unit) {
    // Only System tracks the device setting, so a change to the device's dark mode recomposes with
    // the new value, while Light and Dark ignore it.
    val dark = when (mode) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.System -> isSystemInDarkTheme()
    }
    val view = LocalView.current
    // isInEditMode is true in layout previews, which have no real window, so the bar styling is
    // skipped there.
    if (!view.isInEditMode) {
        // The lambda is rebuilt only when view or dark changes, but SideEffect still runs it after
        // every composition.
        val setBars = remember(view, dark) {
            {
                // If the view's context is not an Activity, the safe cast gives null and the bars
                // are left as they are.
                val window = (view.context as? Activity)?.window
                if (window != null) {
                    WindowCompat.getInsetsController(window, view).apply {
                        // Light-appearance bars draw dark icons, so the light theme (dark = false)
                        // gets dark icons on its light background.
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
            }
        }
        SideEffect(setBars)
    }
    val scheme = if (dark) Dark else Light
    // This is rebuilt on each recomposition, and any style not given here keeps the Material
    // default.
    val typography = Typography(
        headlineLarge = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 42.sp),
        headlineMedium = TextStyle(fontSize = 27.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp),
        titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp),
        titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
        bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 24.sp),
        bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 22.sp),
        labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
        labelSmall = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 1.sp)
    )
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}
