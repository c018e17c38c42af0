/*
 * Persists CockpitSettings in a Preferences DataStore, one typed key per field. Reads go through
 * the settings flow, which fills absent keys with defaults. Writes go through update, which
 * rebuilds the current settings inside one edit, applies the caller's transform and writes every
 * field back. Both places spell out the same defaults, which must stay in step, or update would
 * store values that settings never reported.
 */
package com.renreren.cockpit.nativeapp.data

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.settingsDataStore by preferencesDataStore(
    name = "cockpit_settings",
    // Replace a corrupt preferences file with empty preferences instead of
    // failing every read; each key falls back to a default.
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/**
 * DataStore-backed settings store. Call `update { it.copy(...) }` to mutate one
 * or many fields atomically; observe `settings` to react.
 */
class SettingsRepository(context: Context) {
    private val store = context.settingsDataStore

    // Each store emission rebuilds a full CockpitSettings, so a fresh or reset file reads as
    // openrouter, openrouter/auto, smart, 0.7, 4096, failover on, an empty prompt and no persona.
    val settings: Flow<CockpitSettings> = store.data.map { prefs ->
        CockpitSettings(
            defaultProvider = prefs[KEY_PROVIDER] ?: "openrouter",
            selectedModel = prefs[KEY_MODEL] ?: "openrouter/auto",
            orModeFilter = prefs[KEY_OR_FILTER] ?: "smart",
            temperature = prefs[KEY_TEMP] ?: 0.7f,
            maxTokens = prefs[KEY_MAX_TOKENS] ?: 4096,
            orAutoFailover = prefs[KEY_OR_FAILOVER] ?: true,
            systemPrompt = prefs[KEY_SYSTEM] ?: "",
            currentPersonaId = prefs[KEY_PERSONA],
        )
    }

    // Building current inside edit means block sees the latest stored values, and DataStore runs
    // edits one at a time, so concurrent updates do not overwrite each other.
    suspend fun update(block: (CockpitSettings) -> CockpitSettings) {
        store.edit { prefs ->
            val current = CockpitSettings(
                defaultProvider = prefs[KEY_PROVIDER] ?: "openrouter",
                selectedModel = prefs[KEY_MODEL] ?: "openrouter/auto",
                orModeFilter = prefs[KEY_OR_FILTER] ?: "smart",
                temperature = prefs[KEY_TEMP] ?: 0.7f,
                maxTokens = prefs[KEY_MAX_TOKENS] ?: 4096,
                orAutoFailover = prefs[KEY_OR_FAILOVER] ?: true,
                systemPrompt = prefs[KEY_SYSTEM] ?: "",
                currentPersonaId = prefs[KEY_PERSONA],
            )
            val next = block(current)
            // Every field is written, even unchanged ones, so after the first update every key
            // except the persona exists in the file.
            prefs[KEY_PROVIDER] = next.defaultProvider
            prefs[KEY_MODEL] = next.selectedModel
            prefs[KEY_OR_FILTER] = next.orModeFilter
            prefs[KEY_TEMP] = next.temperature
            prefs[KEY_MAX_TOKENS] = next.maxTokens
            prefs[KEY_OR_FAILOVER] = next.orAutoFailover
            prefs[KEY_SYSTEM] = next.systemPrompt
            val personaId = next.currentPersonaId
            // A null, empty or blank persona id removes the key, so a later read gives null rather
            // than a blank string; "  " comes back as null.
            if (personaId.isNullOrBlank()) {
                prefs.remove(KEY_PERSONA)
            } else {
                prefs[KEY_PERSONA] = personaId
            }
        }
    }

    // These key names form the stored file's layout; renaming one makes its existing value read
    // back as the default.
    private companion object {
        val KEY_PROVIDER = stringPreferencesKey("default_provider")
        val KEY_MODEL = stringPreferencesKey("selected_model")
        val KEY_OR_FILTER = stringPreferencesKey("or_mode_filter")
        val KEY_TEMP = floatPreferencesKey("temperature")
        val KEY_MAX_TOKENS = intPreferencesKey("max_tokens")
        val KEY_OR_FAILOVER = booleanPreferencesKey("or_auto_failover")
        val KEY_SYSTEM = stringPreferencesKey("system_prompt")
        val KEY_PERSONA = stringPreferencesKey("current_persona_id")
    }
}
