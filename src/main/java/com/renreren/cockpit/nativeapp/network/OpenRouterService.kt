/*
 * Reports whether an OpenRouter key is stored, decides whether free-only mode applies, and fetches
 * the account's credit balance. hasOpenRouterKey feeds isFreeModeActive, and both feed
 * buildTierInfo, which counts models and picks the badge text. buildTierInfo does not fetch
 * credits itself, so a caller that wants them shown runs fetchCreditsLine first and passes its
 * result in. fetchCreditsLine also keeps the parsed credits in lastCredits.
 */
package com.renreren.cockpit.nativeapp.network

import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Préflight OpenRouter : statut de clé, mode gratuit vs payant, crédits.
 */
class OpenRouterService(private val apiKeyStore: ApiKeyStore) {

    /**
     * A credits call that takes longer than these timeouts throws, and fetchCreditsLine reports it
     * as a network error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /** Credits parsed by the last successful fetchCreditsLine, for the credit bar. */
    var lastCredits: CreditsData? = null
        /**
         * Only fetchCreditsLine writes this. It stays unchanged on a non-2xx reply or an
         * exception, and becomes null if the body parses to null or has no data.
         */
        private set

    fun hasOpenRouterKey(): Boolean = !apiKeyStore.get("openrouter").isNullOrBlank()

    /** Sans clé → filtre effectif free ; sinon respecte le picker UI. */
    fun isFreeModeActive(orModeFilter: String): Boolean {
        // With no key, free mode applies whatever the picker says.
        if (!hasOpenRouterKey()) return true
        return orModeFilter == "free"
    }

    fun buildTierInfo(
        models: List<ModelOption>,
        orModeFilter: String,
        creditsLine: String? = null,
    ): OpenRouterTierInfo {
        val hasKey = hasOpenRouterKey()
        val freeCount = models.count { it.isFree }
        val paidCount = models.count { !it.isFree }
        val totalCount = models.size
        val isFreeMode = isFreeModeActive(orModeFilter)
        // The missing-key case is checked before the mode. For example, with a key, filter "paid",
        // 3 free and 2 paid models, the badge is "💳 Payant · 3 🆓 · 2 💳".
        val badgeText = when {
            !hasKey -> "🔑 Clé OR requise · $freeCount modèles :free"
            isFreeMode -> "🆓 Modèles gratuits · $freeCount :free (0 crédit)"
            else -> "💳 Payant · $freeCount 🆓 · $paidCount 💳"
        }
        return OpenRouterTierInfo(
            hasKey = hasKey,
            freeCount = freeCount,
            paidCount = paidCount,
            totalCount = totalCount,
            isFreeMode = isFreeMode,
            badgeText = badgeText,
            creditsLine = creditsLine,
        )
    }

    suspend fun fetchCreditsLine(): String? = withContext(Dispatchers.IO) {
        // No request is made when no key, or a blank one, is stored; the caller gets null.
        val key = apiKeyStore.get("openrouter")?.ifBlank { null } ?: return@withContext null
        val request = Request.Builder()
            .url("https://openrouter.ai/api/v1/credits")
            .get()
            .addHeader("Authorization", "Bearer $key")
            .addHeader("HTTP-Referer", "https://app-referer.example/")
            .addHeader("X-OpenRouter-Title", "Cockpit Multi-IA - Sample")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // return@use makes this message the block's result, and use still closes the
                    // response.
                    return@use "💳 Crédits : non disponibles (HTTP ${response.code})"
                }
                val parsed = moshi.adapter(CreditsResponse::class.java)
                    .fromJson(response.body?.string().orEmpty())
                lastCredits = parsed?.data
                // A missing field counts as 0.0. For example, total 10.0 and usage 3.5 give "7.00
                // restants / 10.00". format uses the default locale, so the decimal separator may
                // be a comma.
                val totalCredits = parsed?.data?.total_credits ?: 0.0
                val totalUsage = parsed?.data?.total_usage ?: 0.0
                val remaining = totalCredits - totalUsage
                "💳 Crédits OR : %.2f restants / %.2f".format(remaining, totalCredits)
            }
        } catch (_: Exception) {
            "💳 Crédits : erreur réseau"
        }
    }
}
