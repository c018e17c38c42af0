/*
 * Exports and imports API keys and three settings as Moshi JSON, and mirrors the last good key set
 * in a dedicated Preferences DataStore. An export gathers the key store and current settings in
 * buildExportPayload, then serializes with toJson. An import parses the file, falls back to looser
 * shapes when no keys are found, writes the keys, merges the settings and saves the mirror.
 * restoreLocalBackup re-serializes the mirrored payload and sends it through importFromJson, so
 * both paths share validation and side effects.
 */
package com.renreren.cockpit.nativeapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The exportType and version defaults of ApiKeysExportPayload.
 */
internal const val EXPORT_TYPE = "cockpit-api-keys"
internal const val EXPORT_VERSION = 1

/** Preferences DataStore of its own, used for the API key backup. */
private val Context.apiBackupStore by preferencesDataStore(name = "cockpit_api_backup")

/**
 * Sauvegarde / restauration des clés API (export fichier + miroir local).
 */
class ApiKeysBackupManager(
    context: Context,
    private val apiKeyStore: ApiKeyStore,
    private val settingsRepository: SettingsRepository,
) {
    private val store: DataStore<Preferences> = context.apiBackupStore
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val payloadAdapter: JsonAdapter<ApiKeysExportPayload> = moshi.adapter(ApiKeysExportPayload::class.java)
    private val wrapperAdapter: JsonAdapter<LocalBackupWrapper> = moshi.adapter(LocalBackupWrapper::class.java)

    // Takes one snapshot of settings with first() instead of subscribing, and sets keysCount from
    // the same map it exports.
    internal suspend fun buildExportPayload(): ApiKeysExportPayload {
        val settings = settingsRepository.settings.first()
        val keys = apiKeyStore.getAllConfigured()
        return ApiKeysExportPayload(
            exported = System.currentTimeMillis(),
            keysCount = keys.size,
            apiKeys = keys,
            settings = ApiKeysExportSettings(
                defaultProvider = settings.defaultProvider,
                orAutoFailover = settings.orAutoFailover,
                orModeFilter = settings.orModeFilter,
            ),
        )
    }

    /**
     * keysCount is recomputed from apiKeys, so the exported count always matches the map.
     */
    internal fun toJson(payload: ApiKeysExportPayload): String =
        payloadAdapter.toJson(payload.copy(keysCount = payload.apiKeys.size))

    // Returns the count reported by apiKeyStore.importKeys. Throws IllegalArgumentException when
    // the JSON parses to null or yields no non-blank key.
    suspend fun importFromJson(json: String): Int {
        val parsed = payloadAdapter.fromJson(json) ?: throw IllegalArgumentException("JSON invalide")

        // If the typed parse finds no keys, the file is reparsed as a raw map. For example, {"p":"
        // k ","foo":"v"}, where only "p" is known to ProviderConfig.byId, becomes {"p":"k"}.
        val payload = if (parsed.apiKeys.isEmpty()) {
            val map = moshi.adapter(Map::class.java).fromJson(json)
            val nested = map?.get("apiKeys") as? Map<*, *>
            // An apiKeys object wins even if all of its values are blank; in that case the
            // top-level provider-id check is never tried.
            val flat = when {
                nested != null -> nested.entries.mapNotNull { (k, v) ->
                    val id = k?.toString() ?: return@mapNotNull null
                    val key = v?.toString()?.trim().orEmpty()
                    if (key.isBlank()) null else id to key
                }.toMap()
                map != null && map.keys.any { ProviderConfig.byId(it.toString()) != null } ->
                    map.entries.mapNotNull { (k, v) ->
                        val id = k?.toString() ?: return@mapNotNull null
                        if (ProviderConfig.byId(id) == null) return@mapNotNull null
                        val key = v?.toString()?.trim().orEmpty()
                        if (key.isBlank()) null else id to key
                    }.toMap()
                else -> emptyMap()
            }
            // An empty result keeps parsed unchanged, so the check just below rejects it.
            if (flat.isNotEmpty()) parsed.copy(apiKeys = flat) else parsed
        } else {
            parsed
        }

        if (payload.apiKeys.isEmpty()) {
            throw IllegalArgumentException("Aucune clé valide dans le fichier")
        }

        val count = apiKeyStore.importKeys(payload.apiKeys)
        // A settings field overrides the current value only when it is present. defaultProvider
        // must also be an id that ProviderConfig recognizes.
        payload.settings?.let { s ->
            settingsRepository.update { cur ->
                cur.copy(
                    defaultProvider = s.defaultProvider?.takeIf { ProviderConfig.byId(it) != null }
                        ?: cur.defaultProvider,
                    orAutoFailover = s.orAutoFailover ?: cur.orAutoFailover,
                    orModeFilter = s.orModeFilter ?: cur.orModeFilter,
                )
            }
        }
        // keysCount becomes the number the store reports as imported, not the count read from the
        // file.
        val restored = payload.copy(keysCount = count)
        // Restores also pass through here, so a successful restore rewrites the mirror with its
        // own data.
        saveLocalBackup(restored)
        return count
    }

    // With no argument, it snapshots the live store. It writes nothing when there are no keys, so
    // an empty store never overwrites an existing mirror.
    internal suspend fun saveLocalBackup(payload: ApiKeysExportPayload? = null) {
        val data = payload ?: buildExportPayload()
        if (data.apiKeys.isEmpty()) return
        store.edit { prefs ->
            prefs[KEY_LOCAL_BACKUP] = wrapperAdapter.toJson(
                LocalBackupWrapper(payload = data.copy(keysCount = data.apiKeys.size)),
            )
        }
    }

    suspend fun restoreLocalBackup(): Int {
        // Returns 0 when nothing is saved or fromJson yields null; malformed stored JSON makes
        // Moshi throw instead.
        val raw = store.data.map { it[KEY_LOCAL_BACKUP] }.first() ?: return 0
        val wrapper = wrapperAdapter.fromJson(raw) ?: return 0
        // Round-trips the inner payload through JSON so it gets the same validation and settings
        // merge as a file import.
        return importFromJson(payloadAdapter.toJson(wrapper.payload))
    }

    suspend fun localBackupSummary(): String? {
        val raw = store.data.map { it[KEY_LOCAL_BACKUP] }.first() ?: return null
        val wrapper = wrapperAdapter.fromJson(raw) ?: return null
        val count = wrapper.payload.apiKeys.size
        // savedAt is read as epoch milliseconds and formatted in the device's default locale and
        // time zone.
        val time = SimpleDateFormat.getDateTimeInstance().format(Date(wrapper.savedAt))
        return "$count clé(s) · $time"
    }

    companion object {
        private val KEY_LOCAL_BACKUP = stringPreferencesKey("api_keys_backup_json")
    }
}
