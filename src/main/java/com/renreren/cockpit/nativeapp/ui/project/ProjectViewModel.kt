/*
 * Holds the state behind a project screen: the saved project, read from ProjectRepository, plus a
 * small UI state with an optional snackbar message and an optional pending export. Edits, import,
 * reload and clear are run in viewModelScope and report their outcome through the snackbar. Export
 * runs in three steps: exportProject stores the JSON, shareExport writes it to a cache file and
 * returns a send Intent, and onExportShared clears it.
 */
package com.renreren.cockpit.nativeapp.ui.project

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renreren.cockpit.nativeapp.data.CockpitProject
import com.renreren.cockpit.nativeapp.data.ProjectRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File

class ProjectViewModel(
    private val appContext: Context,
    private val repository: ProjectRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(ProjectUiState())
    val ui: StateFlow<ProjectUiState> = _ui.asStateFlow()

    /**
     * The repository flow is collected until 5 seconds after the last collector leaves, so a short
     * gap does not restart it; an empty CockpitProject() is shown until the first value arrives.
     */
    val project: StateFlow<CockpitProject> = repository.project.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = CockpitProject(),
    )

    /**
     * Returns at once; the change only shows once repository.project emits again.
     */
    fun update(block: (CockpitProject) -> CockpitProject) {
        viewModelScope.launch { repository.update(block) }
    }

    fun exportProject() {
        viewModelScope.launch {
            try {
                val export = repository.buildExport()
                // The JSON stays pending until onExportShared, or a failed share, clears it. No
                // success message is shown before then.
                _ui.value = _ui.value.copy(exportPending = repository.exportJson(export))
            } catch (e: Exception) {
                showSnackbar("❌ Export : ${e.message}")
            }
        }
    }

    /** Retourne l'Intent de partage de l'export en attente, ou null */
    fun shareExport(): Intent? {
        // With no pending export this returns null without touching the state or the snackbar.
        val json = _ui.value.exportPending ?: return null
        return try {
            val dir = File(appContext.cacheDir, "exports").apply { mkdirs() }
            // The timestamp gives each share its own file; this class never deletes files in
            // cache/exports.
            val file = File(dir, "project-export-${System.currentTimeMillis()}.json")
            file.writeText(json)
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws and the catch below handles it.
            val uri = FileProvider.getUriForFile(
                appContext, "${appContext.packageName}.fileprovider", file
            )
            Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            // Once the pending JSON is dropped, the user has to export again before sharing.
            _ui.value = _ui.value.copy(exportPending = null)
            showSnackbar("❌ Partage : ${e.message}")
            null
        }
    }

    fun onExportShared() {
        _ui.value = _ui.value.copy(exportPending = null)
        showSnackbar("✅ Projet exporté")
    }

    fun importJson(json: String) {
        viewModelScope.launch {
            try {
                repository.importJson(json)
                showSnackbar("✅ Projet importé")
            } catch (e: Exception) {
                showSnackbar("❌ Import : ${e.message}")
            }
        }
    }

    /** Reloads the saved project, dropping what the screen shows. */
    fun reload() {
        viewModelScope.launch {
            repository.reload()
            showSnackbar("Projet rechargé")
        }
    }

    fun clearProject() {
        viewModelScope.launch {
            repository.clear()
            showSnackbar("Projet vidé")
        }
    }

    /** Construit le contexte projet et le transmet à onResult */
    fun injectContextToChat(onResult: (String) -> Unit) {
        viewModelScope.launch {
            val p = repository.current()
            // The check passes only if both fields are blank, so a blank name with a description
            // still goes on and gives the header "[Contexte projet : ]".
            if (p.projectName.isBlank() && p.description.isBlank()) {
                showSnackbar("Projet vide")
                return@launch
            }
            // Example: name "A", blank description and state "S" give "[Contexte projet : A]" then
            // "État : S"; trim removes the last newline.
            val contextMsg = buildString {
                appendLine("[Contexte projet : ${p.projectName}]")
                if (p.description.isNotBlank()) appendLine(p.description)
                if (p.currentState.isNotBlank()) appendLine("État : ${p.currentState}")
            }.trim()
            onResult(contextMsg)
            showSnackbar("Contexte injecté dans le chat")
        }
    }

    fun clearSnackbar() { _ui.value = _ui.value.copy(snackbar = null) }

    /**
     * Only one message is held at a time: each call replaces the previous one, which stays until
     * clearSnackbar.
     */
    private fun showSnackbar(msg: String) {
        _ui.value = _ui.value.copy(snackbar = msg)
    }
}
