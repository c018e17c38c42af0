/*
 * Gathers OpenRouter router ids, page URLs, request header values and helpers that sort model ids
 * into routers, free models and premium families.
 */
package com.renreren.cockpit.nativeapp.data

/** Références OpenRouter. */
object OpenRouterConstants {
    /**
     * isAutoRouter compares these two ids exactly, so case or suffix variants of them are not
     * treated as routers.
     */
    const val ROUTER_FREE = "openrouter/free"

    const val ROUTER_AUTO = "openrouter/auto"

    const val URL_KEYS = "https://openrouter.ai/keys"

    const val URL_MODELS = "https://openrouter.ai/models"

    const val URL_MODELS_FREE = "https://openrouter.ai/models?pricing=free"

    const val URL_CHAT = "https://openrouter.ai/chat"

    const val URL_DOCS = "https://openrouter.ai/docs/quickstart"

    const val APP_REFERER = "https://app-vendor.example/chat-app/"

    /** Sent as a header value, which OkHttp accepts in ASCII only. */
    const val APP_TITLE = "Cockpit Multi-IA - Acme"

    /** Catégories de l'application côté OpenRouter. */
    const val APP_CATEGORIES = "native-app-builder,general-chat"

    /** Routers d'orchestration : OpenRouter choisit lui-même le modèle. */
    fun isAutoRouter(modelId: String): Boolean =
        modelId == ROUTER_AUTO || modelId == ROUTER_FREE

    /**
     * The suffix test ignores case, so "a/b:FREE" counts, but "openrouter/free" does not because
     * it has a slash where the colon would be.
     */
    fun isFreeModel(modelId: String): Boolean =
        modelId.endsWith(":free", ignoreCase = true)

    /**
     * Each entry ends in ":free" and so passes isFreeModel; the list order is the only ranking it
     * carries.
     */
    val freePriority: List<String> = listOf(
        "liquid/lfm-2.5-1.2b-instruct:free",
        "liquid/lfm-2.5-1.2b-thinking:free",
        "meta-llama/llama-3.2-3b-instruct:free",
        "nvidia/nemotron-nano-9b-v2:free",
        "cohere/north-mini-code:free",
        "cognitivecomputations/dolphin-mistral-24b-venice-edition:free",
        "poolside/laguna-xs-2.1:free",
        "openai/gpt-oss-20b:free",
        "qwen/qwen3-coder:free",
        "meta-llama/llama-3.3-70b-instruct:free",
    )

    /**
     * These are name fragments rather than full ids; as plain substrings, "gpt-4" would already
     * match "gpt-4.1" and "gpt-4o".
     */
    val premiumHints: List<String> = listOf(
        "claude",
        "gpt-4",
        "gpt-4.1",
        "gpt-4o",
        "o1",
        "o3",
        "gemini",
        "mistral-large",
        "deepseek-chat",
    )
}
