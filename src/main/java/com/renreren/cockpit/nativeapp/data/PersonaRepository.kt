/*
 * Keeps persona rows in PersonaDao and links the active persona to settings. ensureDefaults seeds
 * or repairs built-in personas, getActive resolves the stored persona id, and selectPersona writes
 * that id and may switch the selected model.
 */
package com.renreren.cockpit.nativeapp.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class PersonaRepository(
    private val personaDao: PersonaDao,
    private val settingsRepository: SettingsRepository,
) {
    fun observeAll(): Flow<List<PersonaEntity>> = personaDao.observeAll()

    suspend fun ensureDefaults() {
        // An empty table gets every default persona in one batch and returns, so the per-persona
        // repair below runs only when rows already exist.
        if (personaDao.count() == 0) {
            personaDao.upsertAll(DefaultPersonas.all)
            return
        }

        // Add any missing built-in personas and restore the "ltx2" prompt when the
        // stored one is less than half the length of the built-in one; other
        // existing personas are left untouched.
        DefaultPersonas.all.filter { it.isBuiltin }.forEach { default ->
            val current = personaDao.getById(default.id)
            when {
                current == null -> personaDao.upsert(default)
                // For example, a built-in prompt of 400 characters replaces any stored one shorter
                // than 200.
                default.id == "ltx2" && current.prompt.length < default.prompt.length / 2 ->
                    personaDao.upsert(default.copy(isBuiltin = true))
            }
        }
    }

    suspend fun upsert(persona: PersonaEntity) = personaDao.upsert(persona)

    suspend fun getActive(): PersonaEntity? {
        val id = settingsRepository.settings.first().currentPersonaId
        if (id.isNullOrBlank()) return null
        return personaDao.getById(id)
    }

    suspend fun selectPersona(id: String?) {
        settingsRepository.update { it.copy(currentPersonaId = id) }
        // A null or unknown id stops here, so only the id changes and the selected model stays.
        val persona = id?.let { personaDao.getById(it) } ?: return
        if (persona.model.isNotBlank()) {
            settingsRepository.update { it.copy(selectedModel = persona.model, currentPersonaId = id) }
        }
    }
}
