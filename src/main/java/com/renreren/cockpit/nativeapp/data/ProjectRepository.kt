package com.renreren.cockpit.nativeapp.data

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** Projet courant, gardé en JSON dans filesDir/project.json. */
class ProjectRepository(context: Context) {
    private val file = File(context.filesDir, "project.json")
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val projectAdapter = moshi.adapter(CockpitProject::class.java)
    private val exportAdapter = moshi.adapter(ProjectExportPayload::class.java).indent("  ")

    private val _project = MutableStateFlow(read())
    val project: StateFlow<CockpitProject> = _project.asStateFlow()

    fun current(): CockpitProject = _project.value

    suspend fun update(block: (CockpitProject) -> CockpitProject) {
        val next = block(_project.value)
        _project.value = next
        withContext(Dispatchers.IO) { file.writeText(projectAdapter.toJson(next)) }
    }

    suspend fun clear() = update { CockpitProject() }

    /** Relit le fichier : l'état affiché revient à ce qui est enregistré. */
    suspend fun reload() {
        _project.value = withContext(Dispatchers.IO) { read() }
    }

    fun buildExport(): ProjectExportPayload = current().let { p ->
        ProjectExportPayload(
            projectName = p.projectName, summary = p.summary, description = p.description,
            currentState = p.currentState, modules = p.modules, roadmap = p.roadmap,
            bugs = p.bugs, codingRules = p.codingRules,
        )
    }

    fun exportJson(payload: ProjectExportPayload): String = exportAdapter.toJson(payload)

    suspend fun importJson(json: String) {
        val p = exportAdapter.fromJson(json) ?: throw IllegalArgumentException("JSON invalide")
        if (p.exportType != "project-export") throw IllegalArgumentException("project-export attendu")
        update {
            CockpitProject(
                projectName = p.projectName, description = p.description, summary = p.summary,
                currentState = p.currentState, modules = p.modules, roadmap = p.roadmap,
                bugs = p.bugs, codingRules = p.codingRules,
            )
        }
    }

    private fun read(): CockpitProject =
        runCatching { projectAdapter.fromJson(file.readText()) }.getOrNull() ?: CockpitProject()
}
