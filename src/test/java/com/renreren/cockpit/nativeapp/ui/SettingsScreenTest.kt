/*
 * Works the settings screen: the API key fields and buttons, key file and clipboard imports, the
 * local key backup, key and full exports, provider key tests, and chat options. open navigates to
 * "Configuración" and waits for the "Clés API" section. click and typeKey scroll before acting
 * because the screen is long. Stored keys are checked through apiKeyStore, and transient messages
 * are awaited until they disappear, so one message is not mistaken for the next.
 */
package com.renreren.cockpit.nativeapp.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renreren.cockpit.nativeapp.AppRule
import com.renreren.cockpit.nativeapp.app
import com.renreren.cockpit.nativeapp.appCompose
import com.renreren.cockpit.nativeapp.data.ApiKeysBackupManager
import com.renreren.cockpit.nativeapp.data.NoteEntity
import com.renreren.cockpit.nativeapp.openFromDrawer
import com.renreren.cockpit.nativeapp.pickDocument
import com.renreren.cockpit.nativeapp.settingsNow
import com.renreren.cockpit.nativeapp.sharedFileText
import com.renreren.cockpit.nativeapp.started
import com.renreren.cockpit.nativeapp.waitGone
import com.renreren.cockpit.nativeapp.waitFor
import com.renreren.cockpit.nativeapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = appCompose()

    private val keys get() = app.apiKeyStore

    private fun open() {
        compose.started()
        compose.openFromDrawer("Configuración")
        compose.waitForText("Clés API")
    }

    /**
     * Scrolls first, since the target may be below the visible part of the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Key fields are found by the provider name they show.
     */
    private fun typeKey(provider: String, key: String) =
        compose.onNode(hasSetTextAction() and hasText(provider)).performScrollTo().performTextInput(key)

    @Test fun typedKeysAreSavedAndCounted() {
        open()
        typeKey("OpenAI", "sk-openai-1")
        click("Enregistrer les clés")
        compose.waitForText("1 clé(s) active(s) · stockage chiffré local")
        assertEquals("sk-openai-1", keys.get("openai"))
    }

    @Test fun resetRemovesEveryKey() {
        keys.set("groq", "gsk-1")
        keys.set("qwen", "q-1")
        open()
        click("Réinitialiser")
        compose.waitForText("0 clé(s) active(s) · stockage chiffré local")
        assertTrue(keys.getAllConfigured().isEmpty())
    }

    /**
     * A keys file is imported from the document picker, then a file without known keys is refused.
     * The first message is awaited until it disappears, so the second import's message is new.
     */
    @Test fun pickedKeysFileIsImportedAndBadFileRefused() {
        open()
        click("Importer JSON")
        compose.pickDocument("keys.json", """{"apiKeys":{"deepseek":"ds-1"}}""")
        compose.waitForText("✅ 1 clé(s) importée(s)")
        assertEquals("ds-1", keys.get("deepseek"))
        compose.waitGone("✅ 1 clé(s) importée(s)")

        click("Importer JSON")
        compose.pickDocument("other.json", """{"nom":"x"}""")
        compose.waitForText("❌ Import : Aucune clé valide dans le fichier")
    }

    @Test fun localBackupRestoresKeysAfterResetAndIsRefusedWithoutOne() {
        // The sandbox keeps one DataStore for every test: this one starts with no backup.
        @Suppress("UNCHECKED_CAST")
        val store = ApiKeysBackupManager::class.java.getDeclaredField("store").apply { isAccessible = true }
            .get(app.backupManager) as DataStore<Preferences>
        // Emptying this store means the first restore has no backup to use.
        runBlocking { store.edit { it.clear() } }
        open()
        click("Restaurer la sauvegarde locale")
        compose.waitForText("❌ Aucune sauvegarde locale")
        compose.waitGone("❌ Aucune sauvegarde locale")

        // Saving keys also writes the local backup. A reset removes the keys but keeps that
        // backup, so the final restore brings back "t-1".
        typeKey("Together", "t-1")
        click("Enregistrer les clés")
        compose.waitForText("Sauvegarde locale : 1 clé(s)", substring = true)
        compose.waitGone("✅ Clés enregistrées (1)")
        click("Réinitialiser")
        compose.waitForText("0 clé(s) active(s) · stockage chiffré local")
        compose.waitGone("✅ Clés enregistrées (0)")
        click("Restaurer la sauvegarde locale")
        compose.waitForText("✅ 1 clé(s) restaurée(s) en 1 clic")
        assertEquals("t-1", keys.get("together"))
    }

    /**
     * The clipboard is filled before the screen opens.
     */
    @Test fun clipboardKeysJsonIsImported() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("keys", """{"apiKeys":{"qwen":"q-2"}}"""))
        open()
        click("Importer depuis le presse-papiers")
        compose.waitForText("✅ 1 clé(s) importée(s) depuis presse-papiers")
        assertEquals("q-2", keys.get("qwen"))
    }

    /**
     * This keys export holds the full key ("m-1") and a key count, unlike the full backup, which
     * shortens keys.
     */
    @Test fun exportSharesStoredKeysAsJson() {
        keys.set("mistral", "m-1")
        open()
        click("Exporter")
        val json = compose.sharedFileText()
        assertTrue(json.contains("\"apiKeys\":{\"mistral\":\"m-1\"}"))
        assertTrue(json.contains("\"keysCount\":1"))
    }

    /**
     * A successful test adds " ✓" to the button and reports the two models the server lists for
     * Mistral. Groq has neither a typed nor a stored key, so its test fails and its label stays
     * plain.
     */
    @Test fun providerKeyTestShowsItsResult() {
        open()
        typeKey("Mistral", "m-test")
        click("Tester Mistral")
        compose.waitForText("✅ Mistral — 2 modèles")
        compose.onNodeWithText("Tester Mistral ✓").assertExists()
        compose.waitGone("✅ Mistral — 2 modèles")

        // An emptied field tests the stored key.
        compose.onNode(hasSetTextAction() and hasText("Mistral")).performScrollTo().performTextClearance()
        // The " ✓" label stays after the field is cleared.
        click("Tester Mistral ✓")
        compose.waitForText("✅ Mistral — 2 modèles")
        compose.waitGone("✅ Mistral — 2 modèles")

        click("Tester Groq")
        compose.waitForText("❌ Groq : Clé requise pour Groq")
        compose.onNodeWithText("Tester Groq").assertExists()
    }

    /**
     * The full export includes notes. A picked version-3 backup with one session of two messages
     * and one note imports with 0 personas.
     */
    @Test fun fullBackupExportsAndPickedBackupImports() {
        runBlocking { app.database.noteDao().upsert(NoteEntity("n1", "Courses", "lait")) }
        open()
        click("Exporter complet")
        val backup = compose.sharedFileText()
        assertTrue(backup.contains("\"content\":\"lait\""))

        click("Importer complet")
        compose.pickDocument(
            "backup.json",
            """{"version":3,"chatSessions":[{"id":"s1","title":"Voyage","messages":[{"role":"user","content":"Lisbonne ?"},{"role":"assistant","content":"Oui"}]}],"notes":[{"title":"N","content":"texte"}]}""",
        )
        compose.waitForText("✅ Import : 1 sessions, 2 msgs, 1 notes, 0 personas")
        assertEquals(2, runBlocking { app.database.conversationDao().getMessagesOnce("s1") }.size)
    }

    /**
     * The "🆓 Free" filter stores "free". onNode needs exactly one toggleable node on the screen,
     * and clicking it turns orAutoFailover off. Instructions typed into the field become the
     * system prompt.
     */
    @Test fun filterFailoverAndSystemPromptAreKept() {
        open()
        click("🆓 Free")
        compose.waitFor { settingsNow().orModeFilter == "free" }
        compose.onNode(androidx.compose.ui.test.isToggleable()).performScrollTo().performClick()
        compose.waitFor { !settingsNow().orAutoFailover }
        compose.onNode(hasSetTextAction() and hasText("Instructions (optionnel)")).performScrollTo().performTextInput("Réponds en français")
        compose.waitFor { settingsNow().systemPrompt == "Réponds en français" }
    }
}
