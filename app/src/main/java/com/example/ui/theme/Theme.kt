/*
 * Builds one dark Material 3 color scheme from the palette and wraps content in MaterialTheme with
 * it and Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Bright accent roles get BgDarker text, while the dark background and surface get TextPrimary.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AccentCyan,
    onPrimary = BgDarker,
    secondary = AccentCyanHover,
    onSecondary = BgDarker,
    tertiary = SuccessGreen,
    onTertiary = BgDarker,
    background = BgDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary
)

/**
 * This is only an alias of the dark scheme, and MyApplicationTheme never reads it.
 */
private val LightColorScheme = DarkColorScheme

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Neither darkTheme nor dynamicColor changes the result: the dark scheme is always used.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
