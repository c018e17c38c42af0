/*
 * Runs a set of small text tools locally and returns every result as a display string. `run` maps
 * a tool id and a map of string options to one private helper per tool, filling in defaults for
 * missing options. The JSON, Base64, URL, RegEx and color helpers catch exceptions and return a
 * message starting with a cross mark instead. No state is shared between calls: each call builds
 * its own date formatter, digest or random source.
 */
package com.renreren.cockpit.nativeapp.data

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/** Moteur d'exécution local pour les outils utilitaires. */
object UtilityTools {

    /**
     * Each id here has a matching branch in `run`; the other three strings are passed to ToolDef
     * unchanged.
     */
    val all = listOf(
        ToolDef("translate", "🌍", "Traducteur", "Texte FR/EN (aperçu local)"),
        ToolDef("units", "⚖️", "Convertisseur", "Litres, kg, m, octets…"),
        ToolDef("json", "{ }", "JSON", "Formater / valider"),
        ToolDef("markdown", "#", "Markdown", "Stats + aperçu"),
        ToolDef("regex", "🔍", "RegEx", "Tester / remplacer"),
        ToolDef("password", "🔐", "Mot de passe", "Générer sécurisé"),
        ToolDef("stats", "📊", "Stats texte", "Compteurs live"),
        ToolDef("color", "🎨", "Couleurs", "HEX ↔ RGB"),
        ToolDef("base64", "🔤", "Base64", "Encoder / décoder"),
        ToolDef("qrcode", "📲", "QR Code", "URL génération"),
        ToolDef("url", "🔗", "URL", "Encoder / décoder"),
        ToolDef("timestamp", "🕐", "Timestamp", "Unix ↔ date"),
        ToolDef("uuid", "🆔", "UUID", "Générer v4"),
        ToolDef("hash", "🔒", "SHA-256", "Empreinte"),
        ToolDef("slug", "✏️", "Slug", "URL-friendly"),
        ToolDef("phonetic", "🗣️", "Phonétique FR", "Prononciation simplifiée")
    )

    /**
     * Any id without a branch returns "Outil inconnu". Password flags stay true unless the option
     * is exactly "false", and a non-numeric "len" falls back to 20. "markdown" returns only text
     * stats under a header, and "translate" only echoes the input tagged with the languages.
     */
    fun run(toolId: String, input: String, options: Map<String, String> = emptyMap()): String {
        return when (toolId) {
            "json" -> runJson(input, options["action"] ?: "format")
            "base64" -> runBase64(input, options["action"] ?: "encode")
            "url" -> runUrl(input, options["action"] ?: "encode")
            "hash" -> sha256(input)
            "uuid" -> UUID.randomUUID().toString()
            "slug" -> slugify(input)
            "timestamp" -> runTimestamp(input, options["action"] ?: "now")
            "regex" -> runRegex(input, options["pattern"] ?: "", options["flags"] ?: "g", options["replace"])
            "password" -> generatePassword(
                len = options["len"]?.toIntOrNull() ?: 20,
                upper = options["upper"] != "false",
                lower = options["lower"] != "false",
                num = options["num"] != "false",
                sym = options["sym"] != "false"
            )
            "stats" -> textStats(input)
            "color" -> runColor(input, options["action"] ?: "hex2rgb")
            "qrcode" -> {
                // Blank input is replaced by a placeholder URL before encoding, so the link always
                // carries data. Only an image URL for the public QR service is built here; nothing
                // is fetched.
                val size = options["size"] ?: "280"
                "https://api.qrserver.com/v1/create-qr-code/?size=${size}x${size}&data=" +
                    URLEncoder.encode(input.ifBlank { "https://demo.example" }, "UTF-8")
            }
            "units" -> convertUnits(
                input,
                options["from"] ?: "L",
                options["to"] ?: "mL",
                options["cat"] ?: "volume"
            )
            "phonetic" -> phoneticFr(input)
            "markdown" -> "Markdown OK\n\n" + textStats(input)
            "translate" -> "[${options["from"] ?: "auto"}→${options["to"] ?: "fr"}] $input\n\n(Utilisez le chat IA pour traduction complète.)"
            else -> "Outil inconnu"
        }
    }

    private fun runJson(input: String, action: String): String {
        // Blank input is rejected before any parser runs.
        if (input.isBlank()) return "Entrée vide"
        // Any action other than "minify" or "validate" pretty-prints with a two-space indent.
        return try {
            when (action) {
                "minify" -> {
                    val t = input.trim()
                    // A leading "[" chooses array parsing. Anything else is parsed as an object,
                    // so a bare scalar such as "42" is reported as invalid.
                    if (t.startsWith("[")) JSONArray(t).toString() else JSONObject(t).toString()
                }
                "validate" -> {
                    // The parsed value is discarded; reaching the next line means parsing
                    // succeeded.
                    if (input.trim().startsWith("[")) JSONArray(input.trim()) else JSONObject(input.trim())
                    "✅ JSON valide"
                }
                else -> {
                    val t = input.trim()
                    if (t.startsWith("[")) JSONArray(t).toString(2) else JSONObject(t).toString(2)
                }
            }
        } catch (e: Exception) {
            "❌ JSON invalide : ${e.message}"
        }
    }

    private fun runBase64(input: String, action: String): String = try {
        if (action == "decode") {
            // Surrounding whitespace is trimmed before decoding, and bad Base64 throws into the
            // catch below. The decoded bytes are read as UTF-8.
            String(Base64.getDecoder().decode(input.trim()), Charsets.UTF_8)
        } else {
            Base64.getEncoder().encodeToString(input.toByteArray(Charsets.UTF_8))
        }
    } catch (e: Exception) {
        "❌ Base64 : ${e.message}"
    }

    private fun runUrl(input: String, action: String): String = try {
        // Form encoding is used, so a space becomes "+" when encoding, and "+" turns back into a
        // space when decoding.
        if (action == "decode") URLDecoder.decode(input, "UTF-8")
        else URLEncoder.encode(input, "UTF-8")
    } catch (e: Exception) {
        "❌ URL : ${e.message}"
    }

    private fun runRegex(input: String, pattern: String, flags: String, replace: String?): String {
        if (pattern.isBlank()) return "Pattern RegEx requis"
        return try {
            // An invalid pattern throws PatternSyntaxException, which is reported through the
            // catch.
            val p = Pattern.compile(pattern, regexFlags(flags))
            if (replace != null) {
                // In the replacement string, "$1" refers to capture groups, and a literal "$" must
                // be escaped.
                p.matcher(input).replaceAll(replace)
            } else {
                val m = p.matcher(input)
                val matches = mutableListOf<String>()
                // Every non-overlapping match is collected, and the matches are returned one per
                // line.
                while (m.find()) matches.add(m.group())
                if (matches.isEmpty()) "Aucune correspondance" else matches.joinToString("\n")
            }
        } catch (e: Exception) {
            "❌ RegEx : ${e.message}"
        }
    }

    /**
     * Only i, m and s are read, so the default "g" adds nothing: "gi" gives CASE_INSENSITIVE
     * alone.
     */
    private fun regexFlags(flags: String): Int {
        var f = 0
        if (flags.contains('i')) f = f or Pattern.CASE_INSENSITIVE
        if (flags.contains('m')) f = f or Pattern.MULTILINE
        if (flags.contains('s')) f = f or Pattern.DOTALL
        return f
    }

    private fun generatePassword(len: Int, upper: Boolean, lower: Boolean, num: Boolean, sym: Boolean): String {
        val pool = buildString {
            if (upper) append("ABCDEFGHJKLMNPQRSTUVWXYZ")
            if (lower) append("abcdefghijkmnopqrstuvwxyz")
            if (num) append("23456789")
            if (sym) append("!@#\$%&*+-=?")
        }.ifBlank { "abcdefghijkmnopqrstuvwxyz23456789" }
        val random = SecureRandom()
        // The length is clamped to 8..128, so a request of 4 yields 8. Each character is drawn on
        // its own, so a chosen class may not appear.
        return (1..len.coerceIn(8, 128)).map { pool[random.nextInt(pool.length)] }.joinToString("")
    }

    private fun textStats(text: String): String {
        // Blank pieces are filtered out so that empty text counts 0 words. `lines()` still counts
        // 1 line for "".
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        val tokens = TokenOptimizer.estimateTokens(text)
        return buildString {
            appendLine("Caractères : ${text.length}")
            appendLine("Mots : ${words.size}")
            appendLine("Lignes : ${text.lines().size}")
            append("Tokens ~ : $tokens")
        }
    }

    private fun runColor(input: String, action: String): String { return try {
        if (action == "rgb2hex") {
            // "rgb(" and ")" are stripped and the rest is split on commas. A non-integer part
            // throws NumberFormatException into the catch, and values after the third are ignored.
            val nums = input.replace("rgb", "").replace("(", "").replace(")", "")
                .split(",").map { it.trim().toInt() }
            if (nums.size < 3) return "Format : rgb(r,g,b)"
            "#%02X%02X%02X".format(nums[0], nums[1], nums[2])
        } else {
            val hex = input.trim().removePrefix("#")
            // Six hex digits must follow "#"; shorter input such as "#fff" throws and is reported.
            // "#1A2B3C" gives rgb(26, 43, 60).
            val r = hex.substring(0, 2).toInt(16)
            val g = hex.substring(2, 4).toInt(16)
            val b = hex.substring(4, 6).toInt(16)
            "rgb($r, $g, $b)"
        }
    } catch (e: Exception) {
        "❌ Couleur : ${e.message}"
    } }

    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        // A negative byte still formats as two digits, so the digest is always 64 lowercase hex
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun slugify(input: String): String {
        // NFD splits accented letters into a base letter plus a combining mark, and the marks are
        // removed next. "Crème brûlée !" becomes "creme-brulee".
        val n = Normalizer.normalize(input.lowercase(Locale.FRENCH), Normalizer.Form.NFD)
        return Regex("\\p{M}")
            .replace(n, "")
            .replace(Regex("[^a-z0-9\\s-]"), "")
            .trim()
            .replace(Regex("\\s+"), "-")
            .replace(Regex("-+"), "-")
    }

    private fun runTimestamp(input: String, action: String): String {
        // Formats in the device's default time zone.
        val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE)
        return when (action) {
            "toDate" -> {
                val ts = input.trim().toLongOrNull() ?: return "Timestamp Unix invalide"
                // Values below 10^12 are taken as seconds, otherwise as milliseconds
                val ms = if (ts < 1_000_000_000_000L) ts * 1000 else ts
                fmt.format(Date(ms))
            }
            "toUnix" -> {
                // Integer division truncates, so 1500 ms gives 1.
                val ms = input.trim().toLongOrNull() ?: return "Millisecondes invalides"
                (ms / 1000).toString()
            }
            else -> {
                // Any action other than "toDate" or "toUnix" reports the current time in both
                // forms.
                val now = System.currentTimeMillis()
                "Unix : ${now / 1000}\nDate : ${fmt.format(Date(now))}"
            }
        }
    }

    private fun phoneticFr(text: String): String {
        var r = text.lowercase(Locale.FRENCH)
        // The replacements run in order on the result of the previous ones: "oiseau" becomes
        // "oiso" after "eau", then "waso" after "oi".
        r = r.replace("ph", "f").replace("tion", "sion").replace("eau", "o")
            .replace("ai", "è").replace("oi", "wa").replace("ou", "ou")
            .replace("ch", "ch").replace("gn", "ñ")
        return "🔊 $r"
    }

    private fun convertUnits(value: String, from: String, to: String, cat: String): String {
        // A decimal comma is accepted, so "1,5" parses as 1.5.
        val v = value.trim().replace(",", ".").toDoubleOrNull() ?: return "Valeur numérique requise"
        // Each factor is the size of the unit in the category's base unit. An unknown category
        // falls back to the volume table, and unit names are case-sensitive.
        val factors = when (cat) {
            "volume" -> mapOf("L" to 1.0, "mL" to 0.001, "m3" to 1000.0)
            "mass" -> mapOf("kg" to 1.0, "g" to 0.001, "lb" to 0.453592)
            "length" -> mapOf("m" to 1.0, "cm" to 0.01, "km" to 1000.0, "ft" to 0.3048)
            "data" -> mapOf("B" to 1.0, "KB" to 1024.0, "MB" to 1024.0 * 1024, "GB" to 1024.0 * 1024 * 1024)
            else -> mapOf("L" to 1.0, "mL" to 0.001, "m3" to 1000.0)
        }
        val fFrom = factors[from] ?: return "Unité source inconnue"
        val fTo = factors[to] ?: return "Unité cible inconnue"
        // Converts through the base unit: 2 kg to lb is 2 × 1 / 0.453592 ≈ 4.4092. The value is
        // rendered with the default locale, so the decimal separator may be a comma.
        val result = v * fFrom / fTo
        return "$v $from = ${"%.4f".format(result)} $to"
    }
}
