/*
 * Three shared duration constants, rising from 140 to 220.
 */
package com.renreren.cockpit.nativeapp.ui.theme

object CockpitMotion {
    const val fastMs = 140
    const val normalMs = 180
    const val slowMs = 220
}
