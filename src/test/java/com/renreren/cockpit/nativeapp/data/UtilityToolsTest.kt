/*
 * Checks UtilityTools.run, which takes a tool name, an input and an options map and returns the
 * text to display. Bad input comes back as a message string rather than an exception.
 */
package com.renreren.cockpit.nativeapp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules behind the Tools screen's transforms (org.json comes from Android, hence the runner). */
@RunWith(AndroidJUnit4::class)
class UtilityToolsTest {
    /**
     * The vararg pairs become the options map. With no pairs the map is empty and each tool's
     * default action applies: json formats, base64 and url encode.
     */
    private fun run(tool: String, input: String, vararg options: Pair<String, String>) = UtilityTools.run(tool, input, options.toMap())

    @Test fun jsonFormatsMinifiesAndValidates() {
        assertEquals("[1,2]", run("json", "[ 1, 2 ]", "action" to "minify"))
        assertEquals("✅ JSON valide", run("json", "{\"a\":1}", "action" to "validate"))
        // Blank input is answered before any tool runs.
        assertEquals("Entrée vide", run("json", "  "))
        assertTrue(run("json", "[1,", "action" to "validate").startsWith("❌ JSON invalide"))
    }

    @Test fun encodingsRoundTripAndReportBadInput() {
        // "Été" is encoded from its UTF-8 bytes.
        assertEquals("w4l0w6k=", run("base64", "Été"))
        assertTrue(run("base64", "%%%", "action" to "decode").startsWith("❌ Base64"))
        // Form-style encoding: a space becomes "+" and "&" becomes "%26".
        assertEquals("a+b%26c", run("url", "a b&c"))
        assertEquals("a b&c", run("url", "a+b%26c", "action" to "decode"))
    }

    @Test fun textRules() {
        // Accents are dropped, the text is lowercased, and runs of other characters become one
        // "-", with none left at the ends.
        assertEquals("ete-a-paris", run("slug", "  Été à Paris !"))
        // Lowercase hex SHA-256 of "hello".
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", run("hash", "hello"))
        // The character count of 5 includes the space.
        assertEquals("Caractères : 5\nMots : 2\nLignes : 1\nTokens ~ : 1", run("stats", "ab cd"))
        // Flag "g" lists every match and "i" ignores case, one match per line. A "replace" option
        // substitutes instead of listing.
        assertEquals("B\nb", run("regex", "aBcb", "pattern" to "b", "flags" to "gi"))
        assertEquals("a-c", run("regex", "abc", "pattern" to "b", "replace" to "-"))
        assertEquals("🔊 fotograf", run("phonetic", "photograph"))
    }

    @Test fun numbersAndColors() {
        assertEquals("rgb(30, 144, 255)", run("color", "#1E90FF"))
        assertEquals("#FF000A", run("color", "rgb(255, 0, 10)", "action" to "rgb2hex"))
        assertTrue(run("color", "#12").startsWith("❌ Couleur"))
        // Milliseconds to seconds: 1700000000123 becomes 1700000000.
        assertEquals("1700000000", run("timestamp", "1700000000123", "action" to "toUnix"))
        assertEquals("Timestamp Unix invalide", run("timestamp", "x", "action" to "toDate"))
        // A comma decimal "1,5" is read as 1.5.
        assertTrue(run("units", "1,5", "from" to "kg", "to" to "g", "cat" to "mass").startsWith("1.5 kg = 1"))
        // With no "cat" option, "kg" is not found as a target unit.
        assertEquals("Unité cible inconnue", run("units", "1", "to" to "kg"))
        // A requested length of 3 still yields 8 characters.
        assertEquals(8, run("password", "", "len" to "3").length)
        // 36 is the hyphenated UUID text length.
        assertEquals(36, run("uuid", "").length)
    }
}
