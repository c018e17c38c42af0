package com.renreren.cockpit.nativeapp.ui.theme

import androidx.compose.ui.unit.dp

/** Material minimum touch target (48 dp). */
object CockpitTouch {
    val min = 48.dp
    /**
     * Glyph size only: at 22 dp an icon needs padding to reach min.
     */
    val icon = 22.dp
}
