/*
 * Maps the device clock's current hour to one of four French greetings.
 */
package com.renreren.cockpit.nativeapp.ui.avatar

import java.util.Calendar

/** "Bonjour/Bon après-midi/Bonsoir/Bonne nuit" selon l'heure locale. */
fun timeGreeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Hours 23 and 0 to 4 fall to else, so 2 gives "Bonne nuit".
    return when (h) {
        in 5..11 -> "Bonjour"
        in 12..17 -> "Bon après-midi"
        in 18..22 -> "Bonsoir"
        else -> "Bonne nuit"
    }
}
