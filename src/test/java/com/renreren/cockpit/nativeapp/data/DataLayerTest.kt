/*
 * Drives the data layer through the app's own Room database, repositories and backup managers
 * under the AndroidJUnit4 runner, with AppRule in place for every test. Each test seeds rows
 * through the DAOs or repositories inside runBlocking, calls one export, import or seeding path,
 * and reads the outcome back through the same DAOs. The backup tests form round trips: they build
 * JSON, wipe the tables and settings, then import that JSON and compare the counts and the
 * restored rows.
 */
package com.renreren.cockpit.nativeapp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renreren.cockpit.nativeapp.AppRule
import com.renreren.cockpit.nativeapp.app
import com.renreren.cockpit.nativeapp.settingsNow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    /**
     * Built with no settings override, unlike the chat tests, which pass one to AppRule.
     */
    @get:Rule val appRule = AppRule()

    /**
     * The DAOs are custom getters, so they are looked up on each use after the rule has run, not
     * when the test instance is constructed.
     */
    private val personaDao get() = app.database.personaDao()
    private val conversationDao get() = app.database.conversationDao()

    /**
     * ensureDefaults is called twice. The second call puts the "ltx2" prompt back to
     * Ltx2Constants.AGENT_PROMPT after it was edited to "court", but leaves the edited "p2" prompt
     * as "modifié". Only ltx2 is forced back.
     */
    @Test fun defaultPersonasSeededAndLtx2PromptRestored() = runBlocking<Unit> {
        app.personaRepository.ensureDefaults()
        assertEquals(DefaultPersonas.all.size, personaDao.count())

        personaDao.upsert(personaDao.getById("ltx2")!!.copy(prompt = "court"))
        personaDao.upsert(personaDao.getById("p2")!!.copy(prompt = "modifié"))
        app.personaRepository.ensureDefaults()
        assertEquals(Ltx2Constants.AGENT_PROMPT, personaDao.getById("ltx2")!!.prompt)
        assertEquals("modifié", personaDao.getById("p2")!!.prompt)
    }

    /**
     * Seeds one item of each kind (key, conversation with two messages, note, custom persona,
     * system prompt), exports, wipes everything, imports the same JSON, and checks that each item
     * is back.
     */
    @Test fun fullBackupExportsThenImportsIntoEmptyDatabase() = runBlocking<Unit> {
        app.personaRepository.ensureDefaults()
        app.apiKeyStore.set("openai", "sk-secret-key")
        conversationDao.upsert(ConversationEntity("c1", "Recette", "openrouter/auto"))
        conversationDao.insertMessage(MessageEntity("m1", "c1", "user", "Des crêpes ?"))
        conversationDao.insertMessage(MessageEntity("m2", "c1", "assistant", "Farine, œufs, lait."))
        app.database.noteDao().upsert(NoteEntity("n1", "Courses", "lait"))
        personaDao.upsert(PersonaEntity("p-x", "Perso", "🤖", "Réponds en vers."))
        app.settingsRepository.update { it.copy(systemPrompt = "Sois bref") }
        val json = app.fullBackupManager.toJson(app.fullBackupManager.buildExport())
        // The exported key is shortened to its first six characters plus "...": "sk-secret-key"
        // becomes "sk-sec...", so the full key never appears in the backup.
        assertTrue(json.contains("\"openai\":\"sk-sec...\""))

        // clearAllTables is run on Dispatchers.IO rather than on the thread that is blocked by
        // runBlocking.
        withContext(Dispatchers.IO) { app.database.clearAllTables() }
        // Settings are reset to defaults, so only the import can bring back "Sois bref".
        app.settingsRepository.update { CockpitSettings() }
        val summary = app.fullBackupManager.importFromJson(json)

        // Personas count as all defaults plus the custom "p-x", so the expected count is
        // DefaultPersonas.all.size + 1. The API key is not counted in the summary.
        assertEquals(BackupImportSummary(sessions = 1, messages = 2, notes = 1, personas = DefaultPersonas.all.size + 1), summary)
        assertEquals(listOf("Des crêpes ?", "Farine, œufs, lait."), conversationDao.getMessagesOnce("c1").map { it.content })
        assertEquals("Courses", app.database.noteDao().observeAll().first().single().title)
        assertEquals("Réponds en vers.", personaDao.getById("p-x")!!.prompt)
        assertEquals("Sois bref", settingsNow().systemPrompt)
    }

    /**
     * A project export is accepted as a full backup and gives an all-zero summary. A JSON object
     * with only an incomplete notes list is refused.
     */
    @Test fun fullBackupAcceptsProjectExportAndRefusesUnknownFile() = runBlocking<Unit> {
        val project = app.projectRepository.exportJson(ProjectExportPayload(projectName = "Cockpit"))
        assertEquals(BackupImportSummary(0, 0, 0, 0), app.fullBackupManager.importFromJson(project))

        val error = assertThrows(IllegalArgumentException::class.java) {
            // assertThrows takes a plain lambda, so the suspend import is wrapped in its own
            // runBlocking.
            runBlocking { app.fullBackupManager.importFromJson("""{"notes":[{"content":"x"}]}""") }
        }
        assertTrue(error.message!!.startsWith("Format non reconnu"))
    }

    /**
     * Keys are read either from a nested "apiKeys" object or from the top level. Unknown providers
     * ("inconnu") and non-key fields ("exportedAt") are skipped, values are trimmed (" m-1 "
     * becomes "m-1"), and the return value counts only the accepted keys. The second import adds
     * to the first.
     */
    @Test fun apiKeyImportReadsNestedAndFlatLayouts() = runBlocking<Unit> {
        val manager = app.backupManager
        assertEquals(1, manager.importFromJson("""{"apiKeys":{"openai":"sk-1","inconnu":"x"}}"""))
        assertEquals(1, manager.importFromJson("""{"mistral":" m-1 ","exportedAt":5,"inconnu":"y"}"""))
        assertEquals(mapOf("openai" to "sk-1", "mistral" to "m-1"), app.apiKeyStore.getAllConfigured())

        // An empty nested map and a map of unknown names both fail with the same message.
        for (bad in listOf("""{"apiKeys":{}}""", """{"inconnu":"z"}""")) {
            val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.importFromJson(bad) } }
            assertEquals("Aucune clé valide dans le fichier", error.message)
        }
    }

    /**
     * Importing keys also writes a local backup. Its summary starts with the key count, and
     * restoring after removal returns that count (2).
     */
    @Test fun apiKeyLocalBackupIsWrittenAndRestored() = runBlocking<Unit> {
        val manager = app.backupManager
        manager.importFromJson("""{"apiKeys":{"groq":"gsk-1","deepseek":"ds-1"}}""")
        assertTrue(manager.localBackupSummary()!!.startsWith("2 clé(s)"))

        app.apiKeyStore.remove("groq")
        app.apiKeyStore.remove("deepseek")
        assertEquals(2, manager.restoreLocalBackup())
        assertEquals("gsk-1", app.apiKeyStore.get("groq"))
    }

    /**
     * The project survives a new ProjectRepository instance, an export, a clear and a re-import.
     * An export whose exportType differs is refused.
     */
    @Test fun projectIsUpdatedExportedAndImported() = runBlocking<Unit> {
        val repository = app.projectRepository
        repository.update { it.copy(projectName = "Cockpit", modules = listOf("chat", "notes")) }
        assertEquals("Cockpit", ProjectRepository(app).current().projectName)

        val json = repository.exportJson(repository.buildExport())
        // The project export is pretty-printed with ": ", unlike the compact full-backup JSON
        // checked earlier.
        assertTrue(json.contains("\"exportType\": \"project-export\""))
        repository.clear()
        // clear leaves exactly the default CockpitProject().
        assertEquals(CockpitProject(), repository.current())

        repository.importJson(json)
        assertEquals(listOf("chat", "notes"), repository.project.first().modules)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.importJson("""{"exportType":"autre"}""") } }
    }
}
