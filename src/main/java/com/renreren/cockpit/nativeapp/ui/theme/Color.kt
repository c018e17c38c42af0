/*
 * Fixed ARGB colors for light and dark surfaces plus a red accent; only the dividers are
 * translucent.
 */
package com.renreren.cockpit.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color

// — Light surfaces —
val LightBackground = Color(0xFFF7F6F3)
val LightSurface = Color(0xFFEFEEEA)
val LightSurfaceElevated = Color(0xFFFFFFFF)
val LightUserBubble = Color(0xFFEBEAE6)
val LightOnBackground = Color(0xFF1A1918)
val LightOnSurfaceMuted = Color(0xFF6B6966)
/**
 * Low alpha over the same RGB as DarkBackground gives a faint divider line.
 */
val LightDivider = Color(0x14141312)

// — Dark surfaces —
val DarkBackground = Color(0xFF141312)
val DarkSurface = Color(0xFF1E1D1B)
val DarkSurfaceElevated = Color(0xFF252422)
val DarkUserBubble = Color(0xFF2A2927)
val DarkOnBackground = Color(0xFFF3F2EF)
val DarkOnSurfaceMuted = Color(0xFF9C9893)
/**
 * Translucent white, so it lightens whatever dark surface lies beneath.
 */
val DarkDivider = Color(0x12FFFFFF)

// — Accent —
val DefaultAccent = Color(0xFFDC2626)
val DefaultAccentDark = Color(0xFFB91C1C)
