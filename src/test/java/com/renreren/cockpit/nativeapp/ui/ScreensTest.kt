/*
 * Opens each drawer screen in turn and checks both what it shows and what it writes to settings,
 * the notes table or the project repository. open waits for the app to start, then picks the
 * drawer entry by its label. Notes and settings are read directly, so every UI action is followed
 * by a wait until the stored value changes.
 */
package com.renreren.cockpit.nativeapp.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renreren.cockpit.nativeapp.AppRule
import com.renreren.cockpit.nativeapp.app
import com.renreren.cockpit.nativeapp.appCompose
import com.renreren.cockpit.nativeapp.data.CockpitProject
import com.renreren.cockpit.nativeapp.data.ProjectExportPayload
import com.renreren.cockpit.nativeapp.openFromDrawer
import com.renreren.cockpit.nativeapp.pickDocument
import com.renreren.cockpit.nativeapp.settingsNow
import com.renreren.cockpit.nativeapp.sharedFileText
import com.renreren.cockpit.nativeapp.started
import com.renreren.cockpit.nativeapp.waitFor
import com.renreren.cockpit.nativeapp.waitForText
import com.renreren.cockpit.nativeapp.waitGone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Agents, Notes, Tools, Project, Image Lab and Canva Lab, reached from the drawer. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    /**
     * Default settings: no model or persona is preset.
     */
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = appCompose()

    private fun open(label: String) {
        compose.started()
        compose.openFromDrawer(label)
    }

    /**
     * One snapshot of the notes flow, taken with first().
     */
    private fun notes() = runBlocking { app.database.noteDao().observeAll().first() }

    /**
     * Matches an editable field by its label or by its current text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Picking "Dev Senior" stores persona "p2". Picking "LTX 2 Vidéo" also switches the model, and
     * the chat chip shortens "meta-llama/llama-3.3-70b-instruct:free" to "llama-3.3-70b-instruct".
     */
    @Test fun agentSelectedAndChatModelFollowsIt() {
        open("Agentes")
        compose.waitForText("LTX 2 Vidéo")
        compose.onNodeWithText("Dev Senior").performClick()
        compose.waitFor { settingsNow().currentPersonaId == "p2" }
        compose.onNodeWithText("LTX 2 Vidéo").performScrollTo().performClick()
        compose.waitFor { settingsNow().selectedModel == "meta-llama/llama-3.3-70b-instruct:free" }
        compose.onNodeWithText("Retour").performClick()
        compose.waitForText("OpenRouter · llama-3.3-70b-instruct")
    }

    @Test fun newAgentIsAddedAndMadeActive() {
        open("Agentes")
        compose.onNodeWithText("+ Nouvel Agent").performClick()
        // A new agent gets an id starting with "p" that is not "p2", is named "Agent Custom", and
        // becomes active.
        compose.waitFor { settingsNow().currentPersonaId?.startsWith("p") == true && settingsNow().currentPersonaId != "p2" }
        assertEquals("Agent Custom", runBlocking { app.database.personaDao().getById(settingsNow().currentPersonaId!!) }!!.name)
        compose.waitForText("✅ Agent actif : 🤖 Agent Custom")
    }

    /**
     * Persona "p2" is set before the screen opens, so "Aucun agent" has an active persona to clear
     * to null.
     */
    @Test fun noAgentClearsTheActiveOne() {
        runBlocking { app.settingsRepository.update { it.copy(currentPersonaId = "p2") } }
        open("Agentes")
        compose.onNodeWithText("Aucun agent").performClick()
        compose.waitForText("Agent désactivé — mode général")
        assertEquals(null, settingsNow().currentPersonaId)
    }

    /**
     * A note with a title but no content is refused and nothing is stored. The same note is then
     * saved, edited and deleted, each step confirmed in the table.
     */
    @Test fun noteMadeEditedDeletedAndBlankOneRefused() {
        open("Notas")
        compose.onNodeWithContentDescription("New note").performClick()
        field("Title").performTextInput("Courses")
        compose.onNodeWithText("Save (queued offline)").performClick()
        compose.waitForText("❌ Contenu vide")
        assertTrue(notes().isEmpty())
        // Waits for the error message to go away before the next save, so later text checks do not
        // see it.
        compose.waitGone("❌ Contenu vide")

        field("Content").performTextInput("lait")
        compose.onNodeWithText("Save (queued offline)").performClick()
        compose.waitFor { notes().singleOrNull()?.content == "lait" }

        compose.waitForText("Courses")
        compose.onNodeWithText("Courses").performClick()
        // The content field is found by the text it now holds ("lait") rather than by its label.
        field("lait").performTextReplacement("lait, œufs")
        compose.onNodeWithText("Save (queued offline)").performClick()
        compose.waitFor { notes().singleOrNull()?.content == "lait, œufs" }

        compose.waitForText("Courses")
        // Only one note exists, so the first Delete icon belongs to it.
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.waitFor { notes().isEmpty() }
    }

    /**
     * The default json action pretty-prints with two-space indentation. "Valider" switches to
     * validation, "Base64" with "Décoder" decodes, and "Envoyer au chat" puts the last output into
     * the chat draft.
     */
    @Test fun toolsTransformAndSendToChat() {
        open("Herramientas")
        field("Entrée").performTextInput("{\"a\":1}")
        compose.onNodeWithText("Transformer").performClick()
        compose.onNode(hasText("{\n  \"a\": 1\n}")).assertExists()

        compose.onNodeWithText("Valider").performClick()
        field("Entrée").performTextReplacement("{mauvais")
        compose.onNodeWithText("Transformer").performClick()
        compose.onNode(hasText("❌ JSON invalide", substring = true)).assertExists()

        compose.onNodeWithText("Base64").performClick()
        compose.onNodeWithText("Décoder").performClick()
        field("Entrée").performTextReplacement("Q29ja3BpdA==")
        compose.onNodeWithText("Transformer").performClick()
        compose.onNodeWithText("Cockpit").assertExists()

        compose.onNodeWithText("Envoyer au chat").performClick()
        compose.waitForText("Texte chargé dans le chat")
        compose.onNode(hasSetTextAction() and hasText("Cockpit")).assertExists()
    }

    /**
     * Typed fields are saved while typing. The export holds the pretty-printed name, a picked
     * project file replaces the project, and injection puts "[Contexte projet :
     * name]\ndescription" into the chat draft.
     */
    @Test fun projectEditedExportedImportedAndInjected() {
        open("Proyecto")
        field("Nom du projet").performTextInput("Cockpit")
        field("Description").performTextInput("Poste de pilotage")
        compose.waitFor { app.projectRepository.current().description == "Poste de pilotage" }
        compose.onNodeWithText("Exporter JSON").performClick()
        assertTrue(compose.sharedFileText().contains("\"projectName\": \"Cockpit\""))

        compose.onNodeWithText("Importer").performClick()
        val import = app.projectRepository.exportJson(ProjectExportPayload(projectName = "Atlas", description = "Cartes"))
        compose.pickDocument("project.json", import)
        compose.waitFor { app.projectRepository.current().projectName == "Atlas" }
        compose.onNodeWithText("Recharger").performClick()
        compose.waitForText("Projet rechargé")
        assertEquals("Cartes", app.projectRepository.current().description)

        compose.onNodeWithText("Injecter dans le chat").performClick()
        // The draft field appears only after the app navigates to the chat, so the test polls for
        // it.
        compose.waitFor {
            compose.onAllNodes(hasSetTextAction() and hasText("[Contexte projet : Atlas]\nCartes")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Emptying resets the project to exactly the default CockpitProject().
     */
    @Test fun emptyingLeavesABlankProject() {
        runBlocking { app.projectRepository.update { it.copy(projectName = "Atlas", modules = listOf("cartes")) } }
        open("Proyecto")
        compose.onNodeWithText("Vider").performScrollTo().performClick()
        compose.waitForText("Projet vidé")
        assertEquals(CockpitProject(), app.projectRepository.current())
    }

    /**
     * Only the first lab starts the app. The second is opened from the chat screen reached through
     * "Retour".
     */
    @Test fun imageAndCanvaLabsOpenAndGoBack() {
        for (lab in listOf("Image Lab", "Canva Lab")) {
            if (lab == "Image Lab") open(lab) else compose.openFromDrawer(lab)
            // Exactly one non-editable node carrying the lab name shows that the lab screen is up,
            // without counting text fields.
            compose.waitFor { compose.onAllNodes(hasText(lab) and hasSetTextAction().not()).fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("Retour").performClick()
            compose.waitForText("Comment puis-je vous aider ?")
        }
    }
}
