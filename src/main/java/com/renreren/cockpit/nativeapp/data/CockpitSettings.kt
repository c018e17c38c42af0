package com.renreren.cockpit.nativeapp.data

/**
 * Réglages persistés du cockpit.
 */
data class CockpitSettings(
    val defaultProvider: String = "openrouter",
    val selectedModel: String = "openrouter/auto",
    val orModeFilter: String = "smart",
    val temperature: Float = 0.7f,
    val maxTokens: Int = 4096,
    val orAutoFailover: Boolean = true,
    val systemPrompt: String = "",
    /** Persona actif — null = aucun. */
    val currentPersonaId: String? = null,
)
