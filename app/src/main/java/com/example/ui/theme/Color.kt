/*
 * Fixed ARGB colors of the dark palette, which Theme.kt maps onto Material color roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark theme palette
val BgDark = Color(0xFF0A0E27)
val BgDarker = Color(0xFF060920)
val SurfaceDark = Color(0xFF141B3D)
val SurfaceDarkHover = Color(0xFF1A2347)

/**
 * Used as primary; its hover shade becomes secondary.
 */
val AccentCyan = Color(0xFF00D9FF)
val AccentCyanHover = Color(0xFF00B8D9)

val TextPrimary = Color(0xFFE6E8F0)
val TextSecondary = Color(0xFFA0A3BD)
val TextDim = Color(0xFF6C6F8A)

val SuccessGreen = Color(0xFF00D9A3)
val WarningYellow = Color(0xFFFFB800)
val DangerRed = Color(0xFFFF4757)
