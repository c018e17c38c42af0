/*
 * Exposes the persona list and the active persona id as StateFlows, and turns user actions into
 * persona-store calls on viewModelScope. Each select, add or clear writes through
 * PersonaRepository first, then posts a message into ui's snackbar field. clearSnackbar resets
 * that field to null.
 */
package com.renreren.cockpit.nativeapp.ui.agents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renreren.cockpit.nativeapp.data.PersonaEntity
import com.renreren.cockpit.nativeapp.data.PersonaRepository
import com.renreren.cockpit.nativeapp.data.SettingsRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AgentsViewModel(
    private val personaRepository: PersonaRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(AgentsUiState())
    val ui: StateFlow<AgentsUiState> = _ui.asStateFlow()

    val personas: StateFlow<List<PersonaEntity>> = personaRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Reads currentPersonaId from settings. Combining with the persona list makes it re-emit
     * whenever personas change, though the list value itself is ignored.
     */
    val activePersonaId: StateFlow<String?> = settingsRepository.settings
        .combine(personaRepository.observeAll()) { s, _ -> s.currentPersonaId }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        // Runs once per ViewModel instance, and nothing waits for it before the flows are read.
        viewModelScope.launch { personaRepository.ensureDefaults() }
    }

    fun selectPersona(persona: PersonaEntity) {
        viewModelScope.launch {
            personaRepository.selectPersona(persona.id)
            showSnackbar("✅ Agent actif : ${persona.icon} ${persona.name}")
        }
    }

    /** Adds a custom persona through the persona store and makes it active. */
    fun addPersona(name: String) {
        // The "p" prefix plus a random UUID gives a fresh id on each call, so adding the same name
        // twice creates two personas.
        val persona = PersonaEntity(id = "p${UUID.randomUUID()}", name = name, icon = "🤖", prompt = "")
        viewModelScope.launch {
            personaRepository.upsert(persona)
            // Runs only after upsert returns, so the selection points at a persona that is already
            // stored.
            selectPersona(persona)
        }
    }

    fun clearPersona() {
        viewModelScope.launch {
            personaRepository.selectPersona(null)
            showSnackbar("Agent désactivé — mode général")
        }
    }

    fun clearSnackbar() { _ui.value = _ui.value.copy(snackbar = null) }

    private fun showSnackbar(msg: String) { _ui.value = _ui.value.copy(snackbar = msg) }
}
