/*
 * Four sizes rising from 14 to 24 dp, in steps of 4, 4, then 2.
 */
package com.renreren.cockpit.nativeapp.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii. */
object CockpitRadius {
    val sm = 14.dp
    val md = 18.dp
    val lg = 22.dp
    val xl = 24.dp
}
