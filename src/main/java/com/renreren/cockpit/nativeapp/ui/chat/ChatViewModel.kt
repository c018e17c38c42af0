/*
 * Holds the chat screen's state in one ChatUiState flow and exposes it with the settings, the
 * conversation list and the open conversation's messages. Most actions copy the current state with
 * a few changed fields, but newConversation replaces it with a fresh ChatUiState. Sending or
 * regenerating inserts rows through the DAO, adds an empty assistant row, and lets
 * chatRepository.streamReply fill it inside a single tracked generationJob. Provider, model and
 * filter changes are saved to settings first and then reload the model list and the OpenRouter
 * tier badge. Markdown export takes three calls in order: exportConversationMd stores the text,
 * shareExportMd writes it to a file and builds the intent, and onExportMdShared clears it.
 */
package com.renreren.cockpit.nativeapp.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renreren.cockpit.nativeapp.data.ChatRepository
import com.renreren.cockpit.nativeapp.data.CockpitSettings
import com.renreren.cockpit.nativeapp.data.ConversationDao
import com.renreren.cockpit.nativeapp.data.ConversationEntity
import com.renreren.cockpit.nativeapp.data.MessageEntity
import com.renreren.cockpit.nativeapp.data.PersonaRepository
import com.renreren.cockpit.nativeapp.data.ProviderConfig
import com.renreren.cockpit.nativeapp.data.SettingsRepository
import com.renreren.cockpit.nativeapp.data.TokenOptimizer
import com.renreren.cockpit.nativeapp.network.ModelOption
import com.renreren.cockpit.nativeapp.network.ModelService
import com.renreren.cockpit.nativeapp.network.OpenRouterService
import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(
    private val appContext: Context,
    private val dao: ConversationDao,
    private val chatRepository: ChatRepository,
    private val settingsRepository: SettingsRepository,
    private val modelService: ModelService,
    private val openRouterService: OpenRouterService,
    private val personaRepository: PersonaRepository,
    private val apiKeyStore: ApiKeyStore,
) : ViewModel() {

    /**
     * Handlers read _ui.value, copy it with changed fields and assign it back, so a later write
     * from another coroutine keeps whatever fields it read.
     */
    private val _ui = MutableStateFlow(ChatUiState())
    val ui = _ui.asStateFlow()

    /**
     * The coroutine of the current send or regenerate. It is cancelled before a new one starts and
     * by stopGeneration.
     */
    private var generationJob: Job? = null

    /**
     * With WhileSubscribed(5000) the upstream runs only while something collects and for 5 s
     * after. Until the first emission, settings.value is the default CockpitSettings(), and the
     * methods below read that value directly.
     */
    val settings = settingsRepository.settings.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        CockpitSettings(),
    )

    /**
     * Starts as an empty list until the DAO's first emission.
     */
    val conversations = dao.observeAll().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    /**
     * flatMapLatest switches to the messages of the current conversationId, or to an empty list
     * when none is open. Each new _ui state, including draft edits, rebuilds the inner flow, not
     * only a change of conversation.
     */
    val messages = _ui.flatMapLatest { state ->
        state.conversationId?.let { dao.observeMessages(it) } ?: flowOf(emptyList())
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    init {
        // Runs for the ViewModel's lifetime and copies provider and model into the state on every
        // settings emission. The persona label is rebuilt each time as "icon name", or null when
        // no persona is active.
        viewModelScope.launch {
            settingsRepository.settings.collect { s ->
                val agent = personaRepository.getActive()
                _ui.value = _ui.value.copy(
                    providerId = s.defaultProvider,
                    modelId = s.selectedModel,
                    modelName = modelService.displayName(s.defaultProvider, s.selectedModel),
                    personaLabel = agent?.let { "${it.icon} ${it.name}" },
                )
            }
        }
        // Runs once at startup with the first emitted settings, so the badge appears only if
        // OpenRouter is already the default provider.
        viewModelScope.launch {
            try {
                val s = settingsRepository.settings.first()
                if (s.defaultProvider == "openrouter") {
                    val models = modelService.getOpenRouterModels(s.orModeFilter)
                    val credits = openRouterService.fetchCreditsLine()
                    val tier = openRouterService.buildTierInfo(models, s.orModeFilter, credits)
                    _ui.value = _ui.value.copy(orTierBadge = tier.badgeText)
                }
            } catch (_: Exception) {
                // The tier badge is optional; failures are ignored.
            }
        }
    }

    fun onDraftChange(value: String) {
        // Editing the draft also clears any displayed error.
        _ui.value = _ui.value.copy(draft = value, error = null)
    }

    fun loadAgent(personaId: String) {
        viewModelScope.launch {
            // The persona is selected first, and the active one is read back afterwards, so the
            // label shows what the repository actually holds.
            personaRepository.selectPersona(personaId)
            val agent = personaRepository.getActive()
            _ui.value = _ui.value.copy(
                personaLabel = agent?.let { "${it.icon} ${it.name}" },
                modelName = modelService.displayName(settings.value.defaultProvider, settings.value.selectedModel),
                modelId = settings.value.selectedModel,
            )
        }
    }

    fun optimizeDraft() {
        // Only the draft changes; nothing is sent.
        val optimized = TokenOptimizer.optimizePrompt(_ui.value.draft)
        _ui.value = _ui.value.copy(draft = optimized)
    }

    fun newConversation() {
        // The id is made right away, but the state points at it only after the row is upserted
        // inside the coroutine. Until then, conversationId keeps its old value.
        val id = UUID.randomUUID().toString()
        viewModelScope.launch {
            val modelId = settings.value.selectedModel
            dao.upsert(ConversationEntity(id, "Nouvelle conversation", modelId))
            // The whole state is replaced, so draft, error, models, badge and persona label fall
            // back to ChatUiState defaults.
            _ui.value = ChatUiState(
                conversationId = id,
                modelName = modelService.displayName(settings.value.defaultProvider, modelId),
                providerId = settings.value.defaultProvider,
                modelId = modelId,
            )
        }
    }

    fun selectConversation(id: String, title: String) {
        // Switching conversations drops the draft and error. isGenerating is left as it is.
        _ui.value = _ui.value.copy(conversationId = id, title = title, draft = "", error = null)
    }

    fun renameConversation(id: String, title: String) {
        // The title is trimmed, and a blank one returns with no change. For example, "  Notes  "
        // is stored as "Notes".
        val newTitle = title.trim().ifBlank { return }
        viewModelScope.launch {
            dao.updateConversationTitle(id, newTitle)
            // The open title is updated only when the renamed conversation is the one shown.
            if (_ui.value.conversationId == id) _ui.value = _ui.value.copy(title = newTitle)
        }
    }

    /** Copies the open conversation and its messages under a new id, then opens the copy. */
    fun duplicateActiveConversation() {
        // Does nothing when no conversation is open.
        val cid = _ui.value.conversationId ?: return
        viewModelScope.launch {
            // Finds the source by scanning every conversation, and stops if it no longer exists.
            val source = dao.getAllOnce().firstOrNull { it.id == cid } ?: return@launch
            val copy = ConversationEntity(UUID.randomUUID().toString(), "${source.title} (copie)", source.modelId)
            dao.upsert(copy)
            dao.getMessagesOnce(cid).forEach {
                // Each message gets a new id and the copy's conversation id, and keeps its other
                // fields.
                dao.insertMessage(it.copy(id = UUID.randomUUID().toString(), conversationId = copy.id))
            }
            // Opens the copy through selectConversation, which also clears the draft.
            selectConversation(copy.id, copy.title)
            _ui.value = _ui.value.copy(snackbar = "📑 Conversation dupliquée")
        }
    }

    /** Host of the current provider's API. */
    val currentHost: String?
        get() = ProviderConfig.byId(_ui.value.providerId)?.let { URI(it.baseUrl).host }

    /** Checks the current provider with its stored key; the result goes to the snackbar. */
    fun checkConnection() {
        val providerId = _ui.value.providerId
        // Falls back to the raw provider id when ProviderConfig has no entry for it.
        val name = ProviderConfig.byId(providerId)?.name ?: providerId
        viewModelScope.launch {
            // The success text uses whatever testProvider returns, and the failure text uses the
            // exception message, which may be null.
            val message = try {
                "✅ $name — ${modelService.testProvider(providerId, apiKeyStore.get(providerId))} modèles"
            } catch (e: Exception) {
                "❌ $name : ${e.message}"
            }
            _ui.value = _ui.value.copy(snackbar = message)
        }
    }

    fun sendMessage() {
        val state = _ui.value
        val text = state.draft.trim()
        // The text is trimmed, and an empty draft or a running generation makes the call a no-op.
        if (text.isEmpty() || state.isGenerating) return
        val cid = state.conversationId ?: run {
            newConversation()
            viewModelScope.launch {
                // A new conversation is only created inside a coroutine, so the retry waits 100 ms
                // for conversationId to be set. If it is still null, the retry takes this branch
                // again. newConversation resets the whole state, so the draft is put back first.
                delay(100)
                _ui.value = _ui.value.copy(draft = state.draft)
                sendMessage()
            }
            return
        }

        // Stops any earlier generation job still held before starting the new one.
        generationJob?.cancel()
        generationJob = viewModelScope.launch {
            // The user row goes in first, so it comes before the assistant placeholder inserted
            // below.
            dao.insertMessage(
                MessageEntity(
                    id = UUID.randomUUID().toString(),
                    conversationId = cid,
                    role = "user",
                    content = text,
                )
            )
            // Compares against the title in the snapshot taken at entry. For example, a
            // 60-character message becomes its first 48 characters plus "…", and a 30-character
            // one is used as it is.
            if (state.title == "Nouvelle conversation") {
                val title = text.take(48).let { if (text.length > 48) "$it…" else it }
                dao.updateConversationTitle(cid, title)
                _ui.value = _ui.value.copy(title = title)
            }

            // The empty assistant row is the one streamReply writes into, identified by this id.
            val assistantId = UUID.randomUUID().toString()
            dao.insertMessage(
                MessageEntity(
                    id = assistantId,
                    conversationId = cid,
                    role = "assistant",
                    content = "",
                )
            )

            // The draft is cleared and isGenerating set only after both rows exist.
            _ui.value = _ui.value.copy(isGenerating = true, draft = "", error = null)
            try {
                // Stream errors are passed to the state through the callback and do not end the
                // coroutine by themselves.
                chatRepository.streamReply(cid, assistantId, cid) { err ->
                    _ui.value = _ui.value.copy(error = err)
                }
            } finally {
                // The finally block also runs when the job is cancelled, by stopGeneration or by a
                // later send, so isGenerating always returns to false.
                _ui.value = _ui.value.copy(isGenerating = false)
            }
        }
    }

    fun stopGeneration() {
        generationJob?.cancel()
        generationJob = null
        // Sets the flag at once, without waiting for the cancelled job's finally block.
        _ui.value = _ui.value.copy(isGenerating = false)
    }

    fun openModelSheet() {
        _ui.value = _ui.value.copy(showModelSheet = true)
        // Opening the sheet reloads the list without force.
        refreshModels()
    }

    fun closeModelSheet() {
        _ui.value = _ui.value.copy(showModelSheet = false)
    }

    fun refreshModels(force: Boolean = false) {
        viewModelScope.launch {
            // modelsLoading is reset on both the success and the failure path.
            _ui.value = _ui.value.copy(modelsLoading = true)
            try {
                val current = settings.value
                val models = modelService.getModelsForProvider(
                    current.defaultProvider,
                    current.orModeFilter,
                    force,
                )
                // Only OpenRouter gets a badge. Any other provider gets an empty string, which
                // clears an earlier badge.
                val badge = if (current.defaultProvider == "openrouter") {
                    val credits = openRouterService.fetchCreditsLine()
                    openRouterService.buildTierInfo(models, current.orModeFilter, credits).badgeText
                } else ""
                _ui.value = _ui.value.copy(models = models, modelsLoading = false, orTierBadge = badge)
            } catch (e: Exception) {
                // On failure the earlier model list stays, and the error goes to the snackbar.
                _ui.value = _ui.value.copy(modelsLoading = false, snackbar = "❌ Modèles : ${e.message}")
            }
        }
    }

    fun selectProvider(providerId: String) {
        // Choosing the provider already shown does nothing.
        if (providerId == _ui.value.providerId) return
        viewModelScope.launch {
            val defaultModel = modelService.defaultModelFor(providerId)
            // The provider is saved together with its default model, so the settings never pair
            // the new provider with the old model.
            settingsRepository.update { it.copy(defaultProvider = providerId, selectedModel = defaultModel) }
            // Sets provider, model and loading at once and clears the old badge before the list is
            // fetched.
            _ui.value = _ui.value.copy(
                providerId = providerId,
                modelId = defaultModel,
                modelName = modelService.displayName(providerId, defaultModel),
                modelsLoading = true,
                orTierBadge = "",
            )
            try {
                val models = modelService.getModelsForProvider(
                    providerId,
                    settings.value.orModeFilter,
                    forceRefresh = true,
                )
                val badge = if (providerId == "openrouter") {
                    val credits = openRouterService.fetchCreditsLine()
                    openRouterService.buildTierInfo(models, settings.value.orModeFilter, credits).badgeText
                } else ""
                _ui.value = _ui.value.copy(models = models, modelsLoading = false, orTierBadge = badge)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(modelsLoading = false, snackbar = "❌ Provider : ${e.message}")
            }
        }
    }

    fun selectModel(model: ModelOption) {
        viewModelScope.launch {
            // The choice is saved before the state changes, and the sheet closes once both are
            // done.
            settingsRepository.update { it.copy(selectedModel = model.id) }
            _ui.value = _ui.value.copy(
                modelId = model.id,
                modelName = modelService.displayName(settings.value.defaultProvider, model.id),
                showModelSheet = false,
            )
        }
    }

    fun setOrModeFilter(filter: String) {
        viewModelScope.launch {
            settingsRepository.update { it.copy(orModeFilter = filter) }
            // Called only after the update has returned, and always forces a fresh list.
            refreshModels(force = true)
        }
    }

    fun clearError() { _ui.value = _ui.value.copy(error = null) }
    fun clearSnackbar() { _ui.value = _ui.value.copy(snackbar = null) }

    fun copyMessage(text: String) {
        // Blank text is not copied and shows no snackbar.
        if (text.isBlank()) return
        val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("cockpit-message", text))
        _ui.value = _ui.value.copy(snackbar = "📋 Copié")
    }

    fun regenerateLastMessage() {
        val cid = _ui.value.conversationId ?: return
        if (_ui.value.isGenerating) return
        generationJob?.cancel()
        generationJob = viewModelScope.launch {
            // getRecentMessages returns the two newest oldest-first, so the latest is the last
            // one. It is replaced only when it is an assistant reply.
            val recent = dao.getRecentMessages(cid, 2)
            // A conversation with no messages ends silently.
            val lastAssistant = recent.lastOrNull() ?: return@launch
            if (lastAssistant.role != "assistant") {
                _ui.value = _ui.value.copy(snackbar = "❌ Pas de réponse à régénérer")
                return@launch
            }
            // The old reply is deleted before its empty replacement is inserted, so the
            // conversation ends with a single assistant row.
            dao.deleteMessage(lastAssistant.id)
            val assistantId = UUID.randomUUID().toString()
            dao.insertMessage(
                MessageEntity(
                    id = assistantId,
                    conversationId = cid,
                    role = "assistant",
                    content = "",
                )
            )
            // Unlike sendMessage, the draft is left as it is.
            _ui.value = _ui.value.copy(isGenerating = true, error = null)
            try {
                chatRepository.streamReply(cid, assistantId, cid) { err ->
                    _ui.value = _ui.value.copy(error = err)
                }
            } finally {
                _ui.value = _ui.value.copy(isGenerating = false)
            }
        }
    }

    fun exportConversationMd() {
        // Does nothing when no conversation is open.
        val cid = _ui.value.conversationId ?: return
        viewModelScope.launch {
            val msgs = dao.getMessagesOnce(cid)
            if (msgs.isEmpty()) {
                _ui.value = _ui.value.copy(snackbar = "❌ Conversation vide")
                return@launch
            }
            val md = buildString {
                // The heading uses the title held in the state, not the stored row.
                appendLine("# ${_ui.value.title}")
                appendLine()
                msgs.forEach { m ->
                    val label = if (m.role == "user") "Vous" else "Assistant"
                    appendLine("## $label")
                    appendLine(m.content)
                    appendLine()
                }
            }
            // The Markdown stays pending until onExportMdShared, or a failed share, clears it, so a
            // new export can be shared.
            _ui.value = _ui.value.copy(exportMdPending = md)
        }
    }

    fun shareExportMd(): Intent? {
        // Returns null when no export is pending. On success the pending text is kept until
        // onExportMdShared clears it.
        val md = _ui.value.exportMdPending ?: return null
        return try {
            // Each export gets its own timestamped file under cache/exports, so earlier files are
            // not overwritten.
            val dir = File(appContext.cacheDir, "exports").apply { mkdirs() }
            val file = File(dir, "cockpit-chat-${System.currentTimeMillis()}.md")
            file.writeText(md)
            // FileProvider needs this authority and the exports path to be declared for the app,
            // otherwise getUriForFile throws and the catch below handles it.
            val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
            Intent(Intent.ACTION_SEND).apply {
                type = "text/markdown"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            // On failure the pending export is dropped and null is returned.
            _ui.value = _ui.value.copy(exportMdPending = null, snackbar = "❌ Export : ${e.message}")
            null
        }
    }

    fun onExportMdShared() {
        // Clears the pending export so the next export can be shared.
        _ui.value = _ui.value.copy(exportMdPending = null, snackbar = "✅ Export MD partagé")
    }

    fun applyDraftFromTool(text: String) {
        // Replaces any draft already typed.
        _ui.value = _ui.value.copy(draft = text, snackbar = "Texte chargé dans le chat")
    }
}
