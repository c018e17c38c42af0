/*
 * Builds the app's shared objects once in onCreate, in an order where each constructor receives
 * objects already assigned above it, and exposes them as read-only properties. The database comes
 * first because its DAOs feed the persona, backup and chat objects. The same apiKeyStore and
 * settingsRepository instances are passed to every consumer. After wiring, the default personas
 * are seeded on an IO coroutine, so onCreate returns before that work finishes.
 */
package com.renreren.cockpit.nativeapp

import android.app.Application
import com.renreren.cockpit.nativeapp.data.ApiKeysBackupManager
import com.renreren.cockpit.nativeapp.data.ChatRepository
import com.renreren.cockpit.nativeapp.data.CockpitDatabase
import com.renreren.cockpit.nativeapp.data.FullBackupManager
import com.renreren.cockpit.nativeapp.data.PersonaRepository
import com.renreren.cockpit.nativeapp.data.ProjectRepository
import com.renreren.cockpit.nativeapp.data.SettingsRepository
import com.renreren.cockpit.nativeapp.network.AiChatService
import com.renreren.cockpit.nativeapp.network.ModelService
import com.renreren.cockpit.nativeapp.network.OpenRouterService
import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Wires the native Cockpit app's singletons together.
 *
 * All repositories and services share the same [settingsRepository] and
 * [apiKeyStore] instances.
 */
class CockpitApplication : Application() {

    /** Application-scoped coroutine scope used for the one-time bootstrap work below. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each property is assigned only in onCreate, so reading one before it runs throws
     * UninitializedPropertyAccessException; the private setter stops other classes from
     * reassigning it.
     */
    lateinit var database: CockpitDatabase
        private set
    lateinit var apiKeyStore: ApiKeyStore
        private set
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var aiChatService: AiChatService
        private set
    lateinit var modelService: ModelService
        private set
    lateinit var openRouterService: OpenRouterService
        private set
    lateinit var backupManager: ApiKeysBackupManager
        private set
    lateinit var fullBackupManager: FullBackupManager
        private set
    lateinit var personaRepository: PersonaRepository
        private set
    lateinit var chatRepository: ChatRepository
        private set
    lateinit var projectRepository: ProjectRepository
        private set

    override fun onCreate() {
        super.onCreate()
        database = CockpitDatabase.build(this)
        apiKeyStore = ApiKeyStore(this)
        settingsRepository = SettingsRepository(this)
        aiChatService = AiChatService()
        modelService = ModelService(apiKeyStore)
        openRouterService = OpenRouterService(apiKeyStore)
        backupManager = ApiKeysBackupManager(this, apiKeyStore, settingsRepository)
        personaRepository = PersonaRepository(database.personaDao(), settingsRepository)
        fullBackupManager = FullBackupManager(
            database.conversationDao(), database.personaDao(),
            database.noteDao(), apiKeyStore, settingsRepository,
        )
        chatRepository = ChatRepository(
            database.conversationDao(), apiKeyStore, settingsRepository,
            database.personaDao(), aiChatService, openRouterService,
        )
        projectRepository = ProjectRepository(this)

        // Seed the default personas in the background; failures are ignored.
        appScope.launch {
            // Without the catch, an exception would leave launch and reach the default uncaught
            // exception handler, which on Android ends the process; SupervisorJob only stops it
            // from cancelling sibling coroutines.
            try { personaRepository.ensureDefaults() } catch (e: Exception) { /* best-effort */ }
        }
    }
}
