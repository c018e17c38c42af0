/*
 * Three colors that sit alongside the standard theme palette.
 */
package com.renreren.cockpit.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color

data class CockpitExtendedColors(
    val userBubble: Color,
    val muted: Color,
    val accent: Color,
)
