/*
 * Holds the chat screen's state: conversation, chosen provider and model, generation flag, draft,
 * model picker sheet and one-off messages.
 */
package com.renreren.cockpit.nativeapp.ui.chat

import com.renreren.cockpit.nativeapp.network.ModelOption

/**
 * Defaults describe a new unsaved conversation on OpenRouter's auto model; all fields are vals, so
 * a change means a new instance, e.g. via copy.
 */
data class ChatUiState(
    val conversationId: String? = null,
    val title: String = "Nouvelle conversation",
    val modelName: String = "OpenRouter · Auto",
    val providerId: String = "openrouter",
    val modelId: String = "openrouter/auto",
    val isGenerating: Boolean = false,
    val draft: String = "",
    val error: String? = null,
    val showModelSheet: Boolean = false,
    val models: List<ModelOption> = emptyList(),
    val modelsLoading: Boolean = false,
    val orTierBadge: String = "",
    val personaLabel: String? = null,
    val snackbar: String? = null,
    val exportMdPending: String? = null,
)
