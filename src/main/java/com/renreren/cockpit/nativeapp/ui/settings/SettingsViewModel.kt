/*
 * Backs the settings screen: each action copies new values into the single SettingsUiState held in
 * _ui, which also carries a one-shot snackbar message. Actions that do I/O run as coroutines in
 * viewModelScope, while the clipboard-copy and share helpers run directly. refreshStatus rebuilds
 * the status fields (OpenRouter tier and credits, key count, local backup summary, persona and
 * note counts) at creation and again after most actions that change keys, data or the OpenRouter
 * mode filter. Exports take two steps: exportKeys or exportFullBackup puts JSON into a pending
 * field, then a share or copy call reads it, and onExportShared, onFullExportShared or
 * copyExportToClipboard clear it.
 */
package com.renreren.cockpit.nativeapp.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renreren.cockpit.nativeapp.data.ApiKeysBackupManager
import com.renreren.cockpit.nativeapp.data.CockpitSettings
import com.renreren.cockpit.nativeapp.data.FullBackupManager
import com.renreren.cockpit.nativeapp.data.NoteDao
import com.renreren.cockpit.nativeapp.data.PersonaDao
import com.renreren.cockpit.nativeapp.data.ProviderConfig
import com.renreren.cockpit.nativeapp.data.SettingsRepository
import com.renreren.cockpit.nativeapp.network.ModelService
import com.renreren.cockpit.nativeapp.network.OpenRouterService
import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel des réglages. Gère les clés API, l'OpenRouter tier
 * et les sauvegardes locales.
 */
class SettingsViewModel(
    private val appContext: Context,
    private val apiKeyStore: ApiKeyStore,
    private val settingsRepository: SettingsRepository,
    private val backupManager: ApiKeysBackupManager,
    private val fullBackupManager: FullBackupManager,
    private val openRouterService: OpenRouterService,
    private val modelService: ModelService,
    private val noteDao: NoteDao,
    private val personaDao: PersonaDao,
) : ViewModel() {

    /**
     * Every writer does a read-copy-write on _ui.value, so a field set by one action survives the
     * updates made by others.
     */
    private val _ui = MutableStateFlow(SettingsUiState())
    val ui: StateFlow<SettingsUiState> = _ui.asStateFlow()

    /** Settings du repo exposés en StateFlow */
    val settings: StateFlow<CockpitSettings> = settingsRepository.settings.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), CockpitSettings()
    )

    /**
     * Status is loaded once at creation, so key counts and tier info appear without any user
     * action.
     */
    init {
        refreshStatus()
    }

    // ─── Status / Tier ──────────────────────────────────────

    fun refreshStatus() {
        viewModelScope.launch {
            // Settings are read once with first() instead of being collected, so the OpenRouter
            // catalog, credits and tier all use the same snapshot of orModeFilter. An exception at
            // any step, including the local counts, sends control to the catch branch.
            try {
                val s = settingsRepository.settings.first()
                val models = modelService.getOpenRouterModels(s.orModeFilter)
                val credits = openRouterService.fetchCreditsLine()
                val tier = openRouterService.buildTierInfo(models, s.orModeFilter, credits)

                val backupSummary = backupManager.localBackupSummary()
                val personaCount = personaDao.count()
                val noteCount = noteDao.count()
                val keysCount = apiKeyStore.configuredCount()

                // orCatalogError is reset to null here, so a message left by an earlier failed
                // refresh disappears once a refresh succeeds.
                _ui.value = _ui.value.copy(
                    localBackupSummary = backupSummary,
                    configuredKeys = keysCount,
                    orTierBadge = tier.badgeText,
                    orCreditsLine = tier.creditsLine,
                    orCredit = openRouterService.lastCredits,
                    orCatalogError = null,
                    statsLine = "Personas : $personaCount · Notes : $noteCount",
                )
            } catch (e: Exception) {
                // Statut réduit, sans les infos OpenRouter
                val personaCount = personaDao.count()
                val noteCount = noteDao.count()
                // This copy leaves orTierBadge, orCreditsLine and orCredit unchanged, so values
                // from an earlier successful refresh stay next to the error. A null exception
                // message is shown as "erreur".
                _ui.value = _ui.value.copy(
                    orCatalogError = e.message ?: "erreur",
                    configuredKeys = apiKeyStore.configuredCount(),
                    localBackupSummary = backupManager.localBackupSummary(),
                    statsLine = "Personas : $personaCount · Notes : $noteCount",
                )
            }
        }
    }

    // ─── Sauvegarde des clés ───────────────────────────────

    /**
     * Sauvegarde TOUTES les clés depuis un Map providerId → value.
     * Vides ⇒ supprimées.
     */
    fun saveKeys(keyFields: Map<String, String>) {
        viewModelScope.launch {
            // Whitespace-only values count as blank: for {"a" to "  ", "b" to "k"}, a is removed
            // and b is stored. The backup, snackbar count and refresh all run after the loop, so
            // they see the final set of keys.
            for ((id, value) in keyFields) {
                if (value.isBlank()) apiKeyStore.remove(id)
                else apiKeyStore.set(id, value)
            }
            backupManager.saveLocalBackup()
            showSnackbar("✅ Clés enregistrées (${apiKeyStore.configuredCount()})")
            refreshStatus()
        }
    }

    /**
     * Supprime toutes les clés ; la sauvegarde locale reste, comme avec saveKeys.
     */
    fun clearApiKeys() {
        // Each provider in ProviderConfig.all maps to "", which saveKeys treats as blank and
        // removes. Ids outside that list keep their keys. Because it goes through saveKeys, it
        // also runs saveLocalBackup and refreshStatus.
        saveKeys(ProviderConfig.all.associate { it.id to "" })
    }

    /**
     * Exporte les clés configurées en JSON (pour partage).
     * Enregistre aussi une sauvegarde locale, puis stocke le JSON dans
     * [SettingsUiState.exportJsonPending].
     */
    fun exportKeys() {
        viewModelScope.launch {
            try {
                val payload = backupManager.buildExportPayload()
                // An empty payload stops here, before any backup is written or pending JSON is
                // set.
                if (payload.apiKeys.isEmpty()) {
                    showSnackbar("❌ Aucune clé à exporter")
                    return@launch
                }
                // The backup and the exported JSON come from the same payload object, so both hold
                // the same keys.
                backupManager.saveLocalBackup(payload)
                val json = backupManager.toJson(payload)
                _ui.value = _ui.value.copy(exportJsonPending = json)
            } catch (e: Exception) {
                showSnackbar("❌ Export : ${e.message}")
            }
        }
    }

    /**
     * Clears the pending export once it has been shared.
     */
    fun onExportShared() {
        // Once cleared, shareExportFile returns null and copyExportToClipboard does nothing until
        // exportKeys runs again.
        _ui.value = _ui.value.copy(exportJsonPending = null)
        showSnackbar("✅ Export partagé")
    }

    /**
     * Copy export JSON to clipboard (alternative to Share).
     */
    fun copyExportToClipboard() {
        // Does nothing when no export is pending. After copying, the JSON is cleared, so it does
        // not stay in the UI state.
        val json = _ui.value.exportJsonPending ?: return
        val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("cockpit-api-keys", json))
        _ui.value = _ui.value.copy(exportJsonPending = null)
        showSnackbar("📋 JSON copié dans le presse-papiers")
    }

    /**
     * Build a Share Intent for the export JSON.
     */
    fun shareExportFile(): Intent? {
        // Returns null with no snackbar when nothing is pending. Building the intent leaves the
        // pending JSON set; onExportShared clears it afterwards.
        val json = _ui.value.exportJsonPending ?: return null
        return try {
            val cacheDir = File(appContext.cacheDir, "exports")
            cacheDir.mkdirs()
            // The file name is stamped at share time, so every call writes a new file under
            // cacheDir/exports.
            val file = File(cacheDir, "cockpit-api-keys-${System.currentTimeMillis()}.json")
            file.writeText(json)
            // getUriForFile throws if no FileProvider with this authority covers the path; the
            // catch below turns that into a snackbar and a null result.
            val uri = FileProvider.getUriForFile(
                appContext, "${appContext.packageName}.fileprovider", file
            )
            Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag, the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            showSnackbar("❌ Partage : ${e.message}")
            null
        }
    }

    /**
     * Import des clés depuis un JSON.
     */
    fun importFromJson(json: String) {
        viewModelScope.launch {
            try {
                // n is the count returned by importFromJson. The status is refreshed only when the
                // import does not throw.
                val n = backupManager.importFromJson(json)
                showSnackbar("✅ $n clé(s) importée(s)")
                refreshStatus()
            } catch (e: Exception) {
                showSnackbar("❌ Import : ${e.message}")
            }
        }
    }

    /**
     * Import depuis le clipboard.
     */
    fun importFromClipboard() {
        viewModelScope.launch {
            try {
                val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is read. A missing clip or a non-text item ends in the
                // same catch as a JSON parse failure.
                val text = cm.primaryClip?.getItemAt(0)?.text?.toString()
                    ?: throw IllegalArgumentException("Presse-papiers vide")
                val n = backupManager.importFromJson(text)
                showSnackbar("✅ $n clé(s) importée(s) depuis presse-papiers")
                refreshStatus()
            } catch (e: Exception) {
                showSnackbar("❌ Import presse-papiers : ${e.message}")
            }
        }
    }

    /**
     * Restaure depuis la sauvegarde locale automatique.
     */
    fun restoreLocalBackup() {
        viewModelScope.launch {
            try {
                val n = backupManager.restoreLocalBackup()
                // A count of zero is reported as no backup, and no refresh follows.
                if (n == 0) {
                    showSnackbar("❌ Aucune sauvegarde locale")
                    return@launch
                }
                showSnackbar("✅ $n clé(s) restaurée(s) en 1 clic")
                refreshStatus()
            } catch (e: Exception) {
                showSnackbar("❌ Restauration : ${e.message}")
            }
        }
    }

    // ─── Préférences utilisateur ───────────────────────────

    fun updateOrModeFilter(filter: String) {
        viewModelScope.launch {
            settingsRepository.update { it.copy(orModeFilter = filter) }
            // The filter feeds both the OpenRouter catalog request and the tier computed in
            // refreshStatus, so the badge must be rebuilt.
            refreshStatus()
        }
    }

    /**
     * No refresh follows, since refreshStatus does not read orAutoFailover.
     */
    fun updateOrAutoFailover(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.update { it.copy(orAutoFailover = enabled) }
        }
    }

    /**
     * No refresh follows, since refreshStatus does not read systemPrompt.
     */
    fun updateSystemPrompt(value: String) {
        viewModelScope.launch {
            settingsRepository.update { it.copy(systemPrompt = value) }
        }
    }

    // ─── Liens externes ────────────────────────────────────

    fun openUrl(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url))

    // ─── Test connectivité provider ────────────────────────

    fun testProvider(providerId: String, apiKey: String?) {
        viewModelScope.launch {
            // The marker holds a single id. If two tests overlap, the second replaces the first,
            // and whichever finishes first clears it in finally.
            _ui.value = _ui.value.copy(testingProviderId = providerId)
            try {
                // A typed key is saved before the test runs, and only when it is non-blank and
                // differs from the stored one. It therefore stays stored even if the test fails.
                if (!apiKey.isNullOrBlank() && apiKeyStore.get(providerId) != apiKey) {
                    apiKeyStore.set(providerId, apiKey)
                }
                // The stored key is used when apiKey is null or blank.
                val key = apiKey?.ifBlank { null } ?: apiKeyStore.get(providerId)
                val count = modelService.testProvider(providerId, key)
                // When byId returns null, the raw providerId is used as the display name.
                val def = ProviderConfig.byId(providerId)
                showSnackbar("✅ ${def?.name ?: providerId} — $count modèles")
                recordTest(providerId, ProviderTestResult(ok = true))
                refreshStatus()
            } catch (e: Exception) {
                val def = ProviderConfig.byId(providerId)
                showSnackbar("❌ ${def?.name ?: providerId} : ${e.message}")
                recordTest(providerId, ProviderTestResult(ok = false))
            } finally {
                _ui.value = _ui.value.copy(testingProviderId = null)
            }
        }
    }

    // ─── Full Backup / Import ─────────────────────────────

    /**
     * Build the full export JSON and store it for sharing.
     */
    fun exportFullBackup() {
        viewModelScope.launch {
            try {
                val payload = fullBackupManager.buildExport()
                val json = fullBackupManager.toJson(payload)
                // The timestamp is taken when the export is built. Sharing the same export twice
                // therefore rewrites one file, unlike shareExportFile, which stamps at share time.
                val ts = System.currentTimeMillis()
                _ui.value = _ui.value.copy(
                    fullExportJsonPending = json,
                    fullExportFileName = "cockpit-multi-ia-backup-$ts.json",
                )
            } catch (e: Exception) {
                showSnackbar("❌ Export complet : ${e.message}")
            }
        }
    }

    /**
     * Build a Share Intent for the full backup JSON file.
     */
    fun shareFullExportFile(): Intent? {
        val json = _ui.value.fullExportJsonPending ?: return null
        return try {
            val cacheDir = File(appContext.cacheDir, "exports")
            cacheDir.mkdirs()
            // The name comes from the last exportFullBackup, so this call belongs after that
            // method has set the pending JSON.
            val file = File(cacheDir, _ui.value.fullExportFileName)
            file.writeText(json)
            val uri = FileProvider.getUriForFile(
                appContext, "${appContext.packageName}.fileprovider", file
            )
            Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            showSnackbar("❌ Partage : ${e.message}")
            null
        }
    }

    /**
     * Called after sharing the full export.
     */
    fun onFullExportShared() {
        // Only the JSON is cleared; fullExportFileName stays until the next exportFullBackup
        // replaces it.
        _ui.value = _ui.value.copy(fullExportJsonPending = null)
        showSnackbar("✅ Export complet partagé")
    }

    /**
     * Import a full backup from JSON (chat sessions, notes, personas).
     */
    fun importFullBackup(json: String) {
        viewModelScope.launch {
            try {
                val summary = fullBackupManager.importFromJson(json)
                showSnackbar(
                    "✅ Import : ${summary.sessions} sessions, " +
                    "${summary.messages} msgs, ${summary.notes} notes, " +
                    "${summary.personas} personas"
                )
                // The refresh updates the persona and note counts shown in statsLine after the
                // import.
                refreshStatus()
            } catch (e: Exception) {
                showSnackbar("❌ Import complet : ${e.message}")
            }
        }
    }

    private fun recordTest(providerId: String, result: ProviderTestResult) {
        // Adding a pair to the map gives a new map, so the state changes and StateFlow emits. A
        // provider's earlier result is replaced, and results for other providers are kept.
        _ui.value = _ui.value.copy(providerTestResults = _ui.value.providerTestResults + (providerId to result))
    }

    // ─── Snackbar interne ─────────────────────────────────

    fun clearSnackbar() {
        // The UI needs to call this after showing a message. If the same text were still set,
        // showSnackbar would produce an equal state (SettingsUiState supports copy, so it is a
        // data class), and StateFlow would not emit again.
        _ui.value = _ui.value.copy(snackbar = null)
    }

    private fun showSnackbar(msg: String) {
        // Only the latest message is kept: a second call before clearSnackbar overwrites the
        // first.
        _ui.value = _ui.value.copy(snackbar = msg)
    }
}
