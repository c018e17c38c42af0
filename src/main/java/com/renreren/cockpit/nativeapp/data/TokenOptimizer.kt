package com.renreren.cockpit.nativeapp.data

/**
 * Optimiseur de tokens pour les textes envoyés à l'IA :
 * - réduit les espaces multiples
 * - tronque à un seuil raisonnable
 * - estime le nombre de tokens
 */
object TokenOptimizer {

    /** Estime le nombre de tokens (approx. 1 token ≈ 4 caractères). */
    fun estimateTokens(text: String): Int = (text.length / 4.0).toInt().coerceAtLeast(1)

    /**
     * Nettoie et optimise un texte avant envoi à l'IA.
     * @param maxChars longueur max après nettoyage (défaut 4000 ≈ 1000 tokens).
     */
    fun optimizeText(text: String, maxChars: Int = 4000): String {
        var t = text.trim()
        // Si déjà court, pas besoin d'optimiser (juste compresser les espaces)
        if (t.length <= maxChars) {
            return compressWhitespace(t)
        }
        t = t.take(maxChars)
        // Coupe à la dernière phrase complète si possible
        val lastPeriod = t.lastIndexOfAny(charArrayOf('.', '\n', ' '))
        // Cut at the last period, newline or space only if it lies past half of maxChars: with
        // 4000, a break at 2500 keeps 2501 chars, one at 1500 keeps all 4000.
        if (lastPeriod > maxChars / 2) t = t.take(lastPeriod + 1)
        // The appended marker makes the result longer than maxChars.
        return compressWhitespace(t.trim()) + "\n[…tronqué pour économiser les tokens]"
    }

    /** Optimise un prompt en supprimant les lignes vides et les lignes de commentaire. */
    fun optimizePrompt(text: String): String {
        // Lines are trimmed first, so indented comment lines are dropped too.
        val lines = text.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { it.startsWith("//") || it.startsWith("# ") }
        return lines.joinToString("\n")
    }

    /**
     * Every whitespace run, newlines included, becomes one space.
     */
    private fun compressWhitespace(s: String): String =
        s.replace(Regex("\\s+"), " ").replace(Regex("\\n{3,}"), "\n\n")
}
