package com.renreren.cockpit.nativeapp.data

/** Providers d'IA connus, dans l'ordre d'affichage. */
object ProviderConfig {
    val all: List<ProviderDef> = listOf(
        ProviderDef(
            id = "openrouter", name = "OpenRouter", icon = "🔀",
            baseUrl = "https://openrouter.ai/api/v1", needsKey = false, keyHint = "sk-or-v1-…",
            description = "Sans clé : modèles :free uniquement",
        ),
        ProviderDef(
            id = "anthropic", name = "Anthropic", icon = "🅰️",
            baseUrl = "https://api.anthropic.com/v1", chatPath = "/messages",
            apiStyle = ApiStyle.Anthropic, keyHint = "sk-ant-…",
        ),
        ProviderDef(id = "openai", name = "OpenAI", icon = "🤖", baseUrl = "https://api.openai.com/v1", keyHint = "sk-…"),
        ProviderDef(id = "mistral", name = "Mistral", icon = "🌬️", baseUrl = "https://api.mistral.ai/v1", keyHint = "Clé Mistral"),
        ProviderDef(id = "groq", name = "Groq", icon = "⚡", baseUrl = "https://api.groq.com/openai/v1", keyHint = "gsk_…"),
        ProviderDef(id = "together", name = "Together", icon = "🤝", baseUrl = "https://api.together.xyz/v1", keyHint = "Clé Together"),
        ProviderDef(
            id = "qwen", name = "Qwen", icon = "🐉",
            baseUrl = "https://dashscope-intl.aliyuncs.com/compatible-mode/v1", keyHint = "sk-…",
        ),
        ProviderDef(id = "deepseek", name = "DeepSeek", icon = "🐋", baseUrl = "https://api.deepseek.com/v1", keyHint = "sk-…"),
    )

    fun byId(id: String): ProviderDef? = all.firstOrNull { it.id == id }

    /** Providers tried, in this order, once the primary one is rate-limited (see ChatRepository). */
    val failoverChain: List<String> = listOf("mistral", "deepseek", "qwen", "groq", "openai", "together")
}
