/*
 * Streams an AI reply into an existing assistant message, rewriting the stored text after every
 * delta. It reads the settings once and builds the request from the persona prompt, the system
 * prompt and recent history. It then tries an ordered list of provider and model pairs, moving to
 * the next pair only when auto-failover is on and the error is a rate limit. If every attempt
 * fails, the message gets a warning and onError receives the error text.
 */
package com.renreren.cockpit.nativeapp.data

import com.renreren.cockpit.nativeapp.network.AiChatService
import com.renreren.cockpit.nativeapp.network.ChatMessage
import com.renreren.cockpit.nativeapp.network.OpenRouterService
import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class ChatRepository(
    private val dao: ConversationDao,
    private val apiKeyStore: ApiKeyStore,
    private val settingsRepository: SettingsRepository,
    private val personaDao: PersonaDao,
    private val aiChatService: AiChatService,
    private val openRouterService: OpenRouterService
) {
    /**
     * The assistant message row must already exist, because every update targets
     * assistantMessageId. It is left out of the history so that its placeholder is not sent back
     * to the model.
     */
    suspend fun streamReply(
        conversationId: String,
        assistantMessageId: String,
        sessionId: String,
        onError: (String) -> Unit
    ) {
        val settings = settingsRepository.settings.first()
        val history = dao.getMessagesOnce(conversationId)
        val apiMessages = buildMessageList(
            history = history,
            settings = settings,
            excludeMessageId = assistantMessageId
        )
        var model = settings.selectedModel
        var provider = settings.defaultProvider
        val apiKey = apiKeyStore.get(provider)

        // A missing OpenRouter key is allowed only for free models. Otherwise the method stops
        // before any network call.
        if (provider == "openrouter" &&
            apiKey.isNullOrBlank() &&
            !OpenRouterConstants.isFreeModel(model) &&
            model != "openrouter/free"
        ) {
            val msg = "🔑 Clé OpenRouter requise (gratuite sur openrouter.ai/keys)"
            dao.updateMessageContent(assistantMessageId, "⚠️ $msg")
            onError(msg)
            return
        }

        val attempts = buildFailoverAttempts(provider, model, settings)
        var lastError: Throwable? = null

        for ((attemptProvider, attemptModel) in attempts) {
            provider = attemptProvider
            model = attemptModel
            // If this attempt's provider has no stored key, the primary provider's key is used
            // instead.
            val attemptKey = apiKeyStore.get(provider) ?: apiKey
            try {
                var full = ""
                aiChatService.streamChat(
                    provider = provider,
                    model = model,
                    messages = apiMessages,
                    apiKey = attemptKey,
                    temperature = settings.temperature,
                    maxTokens = settings.maxTokens,
                    sessionId = sessionId
                ) { delta ->
                    full += delta
                    // Each delta writes the whole text so far, so the row always holds the
                    // complete partial reply.
                    dao.updateMessageContent(assistantMessageId, full)
                }
                // An empty stream counts as a failure, so it takes the same failover path as a
                // thrown error.
                if (full.isBlank()) throw IllegalStateException("Réponse IA vide")
                return
            } catch (e: Exception) {
                // Cancellation is rethrown so that it stops the loop instead of being recorded as
                // a provider error.
                if (e is CancellationException) throw e
                lastError = e
                // Failover continues only for rate-limit errors. Any partial text already written
                // is then replaced by the warning below.
                if (!settings.orAutoFailover || !aiChatService.isRateLimitError(e)) break
            }
        }

        val err = lastError?.message ?: "Erreur inconnue"
        dao.updateMessageContent(assistantMessageId, "⚠️ $err")
        onError(err)
    }

    private suspend fun buildMessageList(
        history: List<MessageEntity>,
        settings: CockpitSettings,
        excludeMessageId: String? = null
    ): List<ChatMessage> {
        val list = mutableListOf<ChatMessage>()
        // The persona prompt comes first, then the global system prompt.
        settings.currentPersonaId?.let { id ->
            personaDao.getById(id)?.prompt?.takeIf { it.isNotBlank() }?.let {
                list.add(ChatMessage("system", it))
            }
        }
        settings.systemPrompt.takeIf { it.isNotBlank() }?.let {
            list.add(ChatMessage("system", it))
        }

        // Stored system messages, the excluded message and blank messages are dropped. For
        // example, of 40 remaining messages only the last 28 are kept.
        history
            .filter { it.role != "system" && it.id != excludeMessageId && it.content.isNotBlank() }
            .takeLast(28)
            .forEach { msg ->
                list.add(ChatMessage(msg.role, msg.content))
            }
        return sanitizeForApi(list)
    }

    // Keeps all system messages and cuts the dialogue so it ends with the last user message.
    private fun sanitizeForApi(messages: List<ChatMessage>): List<ChatMessage> {
        if (messages.isEmpty()) return messages

        val dialogue = messages.filter { it.role != "system" }

        if (dialogue.isEmpty()) {
            return messages.filter { it.role == "system" }
        }

        // For example, [user, assistant, user, assistant] keeps the first three, dropping the
        // trailing assistant turn. With no user message at all, only the system messages are sent.
        val lastUserIndex = dialogue.indexOfLast { it.role == "user" }
        if (lastUserIndex < 0) {
            return messages.filter { it.role == "system" }
        }

        val sanitized = dialogue.take(lastUserIndex + 1)
        val systemMessages = messages.filter { it.role == "system" }

        return systemMessages + sanitized
    }

    private fun buildFailoverAttempts(
        provider: String,
        model: String,
        settings: CockpitSettings
    ): List<Pair<String, String>> {
        // The user's own choice is always tried first.
        val attempts = mutableListOf(provider to model)
        if (!settings.orAutoFailover) return attempts

        if (provider == "openrouter") {
            if (model != "openrouter/free") {
                // For openrouter/x the order is x, then openrouter/free, then each free model
                // other than x, then other providers.
                attempts.add("openrouter" to "openrouter/free")
            }
            OpenRouterConstants.freePriority.forEach { freeId ->
                if (freeId != model) attempts.add("openrouter" to freeId)
            }
        }

        ProviderConfig.failoverChain.forEach { fallbackProvider ->
            if (fallbackProvider == provider) return@forEach
            // Fallback providers are added only when they have a non-blank key.
            if (apiKeyStore.get(fallbackProvider).isNullOrBlank()) return@forEach
            attempts.add(fallbackProvider to defaultModelFor(fallbackProvider))
        }

        // Removes repeated pairs, for example when freePriority also lists openrouter/free.
        return attempts.distinct()
    }

    /**
     * Any provider not listed here, openrouter included, falls back to openrouter/auto.
     */
    private fun defaultModelFor(provider: String): String = when (provider) {
        "mistral" -> "mistral-small-latest"
        "deepseek" -> "deepseek-chat"
        "qwen" -> "qwen-plus"
        "groq" -> "llama-3.3-70b-versatile"
        "openai" -> "gpt-4o-mini"
        "together" -> "meta-llama/Llama-3-8b-chat-hf"
        else -> "openrouter/auto"
    }
}
