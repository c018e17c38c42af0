/*
 * Lists the AI models each configured provider offers and fetches them over HTTP on the IO
 * dispatcher, keeping each provider's result in memory for four hours. A failed call, an
 * unreadable response or an empty response gives a fixed fallback list instead. Callers go through
 * getModelsForProvider, which sends "openrouter" to a path that also filters by free or premium
 * status and puts router entries first. Every other provider id goes to a path that returns the
 * cached or fetched list unfiltered. testProvider uses the same request shape to check a key and
 * report how many models came back.
 */
package com.renreren.cockpit.nativeapp.network

import com.renreren.cockpit.nativeapp.data.ApiStyle
import com.renreren.cockpit.nativeapp.data.OpenRouterConstants
import com.renreren.cockpit.nativeapp.data.ProviderConfig
import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ModelService(private val apiKeyStore: ApiKeyStore) {
    /**
     * One shared client serves every request: 20 seconds to connect and 30 seconds to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * Both maps are keyed by provider id and are written together after each successful fetch, so
     * each stored list has a matching timestamp.
     */
    private val cachedModels = mutableMapOf<String, List<ModelOption>>()
    private val cacheTime = mutableMapOf<String, Long>()
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours.
     */
    private val cacheTtlMs = 4 * 60 * 60 * 1000L

    /**
     * Read again on every call, so a key that is saved or removed changes filtering at once, even
     * for cached lists.
     */
    fun hasOpenRouterKey(): Boolean = !apiKeyStore.get("openrouter").isNullOrBlank()

    /**
     * The filter argument matters only for "openrouter"; it is ignored for every other provider.
     */
    suspend fun getModelsForProvider(providerId: String, filter: String = "smart", forceRefresh: Boolean = false): List<ModelOption> =
        if (providerId == "openrouter") getOpenRouterModels(filter, forceRefresh)
        else getProviderModels(providerId, forceRefresh)

    suspend fun getOpenRouterModels(filter: String, forceRefresh: Boolean = false): List<ModelOption> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = cachedModels["openrouter"].orEmpty()
        // The cache is used only if it is non-empty and younger than the TTL; the filter is still
        // applied on every call, so one cached list serves every filter value.
        if (!forceRefresh && cached.isNotEmpty() && now - (cacheTime["openrouter"] ?: 0L) < cacheTtlMs) return@withContext applyFilter(cached, filter)
        val key = apiKeyStore.get("openrouter")
        val req = Request.Builder().url("https://openrouter.ai/api/v1/models").apply {
            get()
            // The Authorization header is added only when a key exists, so the model list is also
            // requested without a key.
            if (!key.isNullOrBlank()) addHeader("Authorization", "Bearer $key")
            addHeader("HTTP-Referer", "https://app-vendor.example/cockpit-app/")
            addHeader("X-OpenRouter-Title", "Cockpit Multi-IA - Vendor")
        }.build()
        try {
            val response = client.newCall(req).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext applyFilter(buildOpenRouterFallback(), filter)
            }
            // A null body reads as an empty string, and Moshi then fails on it; the catch below
            // turns that failure into the fallback list.
            val body = response.body?.string().orEmpty()
            val parsed = moshi.adapter(ModelsResponse::class.java).fromJson(body)
            val models = parsed?.data?.mapNotNull { model ->
                val id = model.id ?: return@mapNotNull null
                val name = model.name ?: id
                // isFree is decided by OpenRouterConstants.isFreeModel; isPremium is true when the
                // id contains any premium hint, compared case-insensitively.
                ModelOption(id = id, name = name, isFree = OpenRouterConstants.isFreeModel(id), isPremium = OpenRouterConstants.premiumHints.any { id.contains(it, ignoreCase = true) })
            }.orEmpty().ifEmpty { buildOpenRouterFallback() }
            cachedModels["openrouter"] = models
            cacheTime["openrouter"] = now
            applyFilter(models, filter)
        } catch (_: Exception) { applyFilter(buildOpenRouterFallback(), filter) }
    }

    suspend fun getProviderModels(providerId: String, forceRefresh: Boolean = false): List<ModelOption> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = cachedModels[providerId].orEmpty()
        // Unlike the OpenRouter path, a cache hit is returned as stored, with no filtering.
        if (!forceRefresh && cached.isNotEmpty() && now - (cacheTime[providerId] ?: 0L) < cacheTtlMs) return@withContext cached
        val key = apiKeyStore.get(providerId)
        // An unknown id returns providerFallback, which is empty for ids it does not list.
        val provider = ProviderConfig.byId(providerId) ?: return@withContext providerFallback(providerId)
        // The network is skipped when a required key is missing.
        if (provider.needsKey && key.isNullOrBlank() && providerId != "openrouter") return@withContext providerFallback(providerId)
        try {
            val req = Request.Builder().url(provider.baseUrl + provider.modelsPath).apply {
                get()
                when (provider.apiStyle) {
                    ApiStyle.Anthropic -> {
                        // The Anthropic style sends the key as x-api-key plus a version header,
                        // and sends it even when the key is empty; other styles use a Bearer token
                        // only when a key exists.
                        addHeader("x-api-key", key ?: "")
                        addHeader("anthropic-version", "2023-06-01")
                    }
                    else -> if (!key.isNullOrBlank()) addHeader("Authorization", "Bearer $key")
                }
                if (providerId == "openrouter") {
                    addHeader("HTTP-Referer", "https://app-vendor.example/cockpit-app/")
                    addHeader("X-OpenRouter-Title", "Cockpit Multi-IA - Vendor")
                }
            }.build()
            val response = client.newCall(req).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext providerFallback(providerId)
            }
            val body = response.body?.string().orEmpty()
            val parsed = moshi.adapter(ModelsResponse::class.java).fromJson(body)
            val models = parsed?.data?.mapNotNull { model ->
                val id = model.id ?: return@mapNotNull null
                // Models from this path are never marked free or premium, so the filters in
                // applyFilter would drop them all.
                ModelOption(id = id, name = model.resolvedName(), isFree = false, isPremium = false)
            }.orEmpty().ifEmpty { providerFallback(providerId) }
            cachedModels[providerId] = models
            cacheTime[providerId] = now
            models
        } catch (_: Exception) { providerFallback(providerId) }
    }

    /**
     * Unknown provider ids fall back to the OpenRouter auto router.
     */
    fun defaultModelFor(providerId: String): String = when (providerId) {
        "openrouter" -> "openrouter/auto"
        "anthropic" -> "claude-sonnet-4-20250514"
        "openai" -> "gpt-4o-mini"
        "mistral" -> "mistral-small-latest"
        "groq" -> "llama-3.3-70b-versatile"
        "together" -> "meta-llama/Meta-Llama-3.1-70B-Instruct-Turbo"
        "qwen" -> "qwen-plus"
        "deepseek" -> "deepseek-chat"
        else -> "openrouter/auto"
    }

    private fun providerFallback(providerId: String): List<ModelOption> = when (providerId) {
        "anthropic" -> listOf(
            ModelOption("claude-sonnet-4-20250514", "Claude Sonnet 4"),
            ModelOption("claude-opus-4-20250514", "Claude Opus 4"),
            ModelOption("claude-3-5-haiku-20241022", "Claude 3.5 Haiku"),
        )
        "openai" -> listOf(
            ModelOption("gpt-4o", "GPT-4o"),
            ModelOption("gpt-4o-mini", "GPT-4o mini"),
            ModelOption("gpt-4.1", "GPT-4.1"),
            ModelOption("o3-mini", "o3-mini"),
        )
        "mistral" -> listOf(
            ModelOption("mistral-large-latest", "Mistral Large"),
            ModelOption("mistral-small-latest", "Mistral Small"),
            ModelOption("codestral-latest", "Codestral"),
            ModelOption("pixtral-large-latest", "Pixtral Large"),
        )
        "groq" -> listOf(
            ModelOption("llama-3.3-70b-versatile", "Llama 3.3 70B"),
            ModelOption("llama-3.1-8b-instant", "Llama 3.1 8B Instant"),
            ModelOption("openai/gpt-oss-120b", "GPT-OSS 120B"),
            ModelOption("meta-llama/llama-4-scout-17b-16e-instruct", "Llama 4 Scout"),
        )
        "together" -> listOf(
            ModelOption("meta-llama/Meta-Llama-3.1-70B-Instruct-Turbo", "Llama 3.1 70B Turbo"),
            ModelOption("Qwen/Qwen2.5-72B-Instruct-Turbo", "Qwen 2.5 72B"),
        )
        "qwen" -> listOf(
            ModelOption("qwen-plus", "Qwen Plus"),
            ModelOption("qwen3.5-flash", "Qwen 3.5 Flash"),
            ModelOption("qwen-max", "Qwen Max"),
            ModelOption("qwen-vl-plus", "Qwen VL Plus"),
        )
        "deepseek" -> listOf(
            ModelOption("deepseek-chat", "DeepSeek Chat"),
            ModelOption("deepseek-reasoner", "DeepSeek Reasoner"),
        )
        else -> emptyList()
    }

    /**
     * The two router entries come first, followed by one free entry for each id in freePriority,
     * labelled with the text after the last "/".
     */
    private fun buildOpenRouterFallback(): List<ModelOption> = listOf(
        ModelOption("openrouter/auto", "OpenRouter Auto", isPremium = true),
        ModelOption("openrouter/free", "OpenRouter Free", isFree = true),
    ) + OpenRouterConstants.freePriority.map { id -> ModelOption(id, id.substringAfterLast("/"), isFree = true) }

    /**
     * Example with no key and filter "smart": routers holds only Free, only free models stay
     * visible, the auto entry is removed, and the result is Free followed by the free models in
     * sorted order.
     */
    private fun applyFilter(models: List<ModelOption>, filter: String): List<ModelOption> {
        val hasKey = hasOpenRouterKey()
        val routers = mutableListOf(ModelOption("openrouter/free", "🆓 OpenRouter Free", isFree = true))
        // With a key, Auto is inserted at index 0, so it comes before Free.
        if (hasKey) routers.add(0, ModelOption("openrouter/auto", "🤖 OpenRouter Auto", isPremium = true))
        // Without a key, premium models are hidden before any filter is applied.
        val visible = if (hasKey) models else models.filter { it.isFree }
        val filtered = when (filter) {
            "free" -> visible.filter { it.isFree }
            "premium" -> if (hasKey) visible.filter { it.isPremium && !it.isFree } else emptyList()
            "vision" -> visible.filter { it.id.contains("vision", true) || it.id.contains("vl", true) || it.id.contains("gemini", true) || it.isFree }
            "all" -> visible
            // Any other filter keeps free, premium and Gemini models
            else -> visible.filter { it.isFree || it.isPremium || it.id.contains("gemini", true) }
        }.distinctBy { it.id }.let { list ->
            if (filter == "free" || !hasKey) list.filterNot { it.id == "openrouter/auto" } else list
        }.sortedWith(compareBy<ModelOption> { if (it.isFree) 0 else 1 }.thenBy { it.name })
        // routers comes first, so distinctBy keeps its labelled Free and Auto entries over the
        // same ids in the fetched list.
        return (routers + filtered).distinctBy { it.id }
    }

    fun displayName(providerId: String, modelId: String): String {
        // Falls back to the raw id when the provider is unknown.
        val provider = ProviderConfig.byId(providerId)?.name ?: providerId
        val short = when (modelId) {
            "openrouter/auto" -> "Auto"
            "openrouter/free" -> "Free"
            else -> modelId.substringAfterLast("/").removeSuffix(":free")
        }
        return "$provider · $short"
    }

    fun displayName(modelId: String): String = displayName("openrouter", modelId)

    /**
     * Unlike the fetch methods, failures here are thrown and not replaced by a fallback.
     */
    suspend fun testProvider(providerId: String, apiKey: String?): Int = withContext(Dispatchers.IO) {
        val provider = ProviderConfig.byId(providerId) ?: throw IllegalArgumentException("Provider inconnu")
        // "openrouter" is exempt from the key check even when the provider config says a key is
        // needed.
        if (provider.needsKey && apiKey.isNullOrBlank() && providerId != "openrouter") {
            throw IllegalArgumentException("Clé requise pour ${provider.name}")
        }
        val req = Request.Builder().url(provider.baseUrl + provider.modelsPath).apply {
            get()
            when (provider.apiStyle) {
                ApiStyle.Anthropic -> {
                    addHeader("x-api-key", apiKey ?: "")
                    addHeader("anthropic-version", "2023-06-01")
                }
                else -> if (!apiKey.isNullOrBlank()) addHeader("Authorization", "Bearer $apiKey")
            }
            if (providerId == "openrouter") {
                addHeader("HTTP-Referer", "https://app-vendor.example/cockpit-app/")
                addHeader("X-OpenRouter-Title", "Cockpit Multi-IA - Vendor")
            }
        }.build()
        val response = client.newCall(req).execute()
        // The message is "HTTP" plus the status code, followed by up to 120 characters of the body
        // when the body is not blank.
        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}" + response.body?.string().orEmpty().take(120).let { if (it.isBlank()) "" else " — $it" })
        val body = response.body?.string().orEmpty()
        // Returns the number of models in the data array, or 0 when the body parses to null or has
        // no data.
        moshi.adapter(ModelsResponse::class.java).fromJson(body)?.data?.size ?: 0
    }
}
