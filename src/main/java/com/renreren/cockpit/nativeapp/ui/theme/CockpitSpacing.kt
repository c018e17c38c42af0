package com.renreren.cockpit.nativeapp.ui.theme

import androidx.compose.ui.unit.dp

/** 4 dp base grid for consistent padding and gaps. */
object CockpitSpacing {
    /**
     * Every size derives from unit, so with unit 4 dp, xxxl is 32 dp.
     */
    val unit = 4.dp
    val xs = unit
    val sm = unit * 2
    val md = unit * 3
    val lg = unit * 4
    val xl = unit * 5
    val xxl = unit * 6
    val xxxl = unit * 8
}
