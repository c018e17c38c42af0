package com.renreren.cockpit.nativeapp.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.renreren.cockpit.nativeapp.data.ProviderConfig

/**
 * Stockage des clés API des providers.
 *
 * Les clés sont chiffrées sur l'appareil via [EncryptedSharedPreferences]
 * (clé maître AES256-GCM), avec un repli non chiffré si le chiffrement est indisponible.
 *
 * Clés de persistance = identifiants de [ProviderConfig] → une valeur de chaîne (la clé brute).
 */
class ApiKeyStore(context: Context) {

    /**
     * Falls back to plain prefs if building the master key or the encrypted file throws.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "cockpit_api_keys",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // Repli non-chiffré si le chiffrement est indisponible.
        Log.w(TAG, "Encrypted prefs indisponible, repli local: ${e.message}")
        // Separate file name, so keys saved in the encrypted store are not visible here, and the
        // reverse.
        context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE)
    }

    /** Clé API pour le provider donné, ou null si non configurée. */
    fun get(providerId: String): String? = prefs.getString(providerId, null)

    /** Enregistre une clé API (trim). */
    fun set(providerId: String, value: String) {
        // A blank value is stored as "", so get returns "" rather than null, but getAllConfigured
        // leaves it out.
        val v = value.trim()
        prefs.edit().putString(providerId, v).apply()
    }

    fun remove(providerId: String) {
        prefs.edit().remove(providerId).apply()
    }

    /** Toutes les clés configurées (non vides) : providerId → clé. */
    fun getAllConfigured(): Map<String, String> =
        prefs.all
            .filter { (_, v) -> v is String && v.isNotBlank() }
            .mapValues { (_, v) -> (v as String).trim() }

    /**
     * Import en masse de clés (providerId → clé). Ignore les providers inconnus ;
     * une clé vide supprime l'entrée. Retourne le nombre de clés enregistrées.
     */
    fun importKeys(keys: Map<String, String>): Int {
        var count = 0
        val editor = prefs.edit()
        for ((id, key) in keys) {
            // Unknown provider ids are skipped and not counted; blank keys remove the entry and
            // are not counted either.
            if (ProviderConfig.byId(id) == null) continue
            val v = key.trim()
            if (v.isBlank()) { editor.remove(id); continue }
            editor.putString(id, v)
            count++
        }
        // All edits go in one editor applied once, asynchronously; the count is of queued writes.
        editor.apply()
        return count
    }

    /**
     * Counts only non-blank string entries, not every stored key.
     */
    fun configuredCount(): Int = getAllConfigured().size

    companion object {
        private const val TAG = "ApiKeyStore"
        private const val FALLBACK_PREFS = "cockpit_api_keys_fallback"
    }
}
