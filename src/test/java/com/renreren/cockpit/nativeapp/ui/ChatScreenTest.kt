/*
 * Drives the chat screen through Compose while checking the Room rows behind it. The provider
 * server the tests run against streams back "[model] " followed by the last user message, one word
 * at a time, so every expected reply is "[openrouter/free] " plus the sent text. The conversation
 * and message helpers read the database directly with runBlocking, and UI waits poll until the
 * streamed text or rows appear.
 */
package com.renreren.cockpit.nativeapp.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import com.renreren.cockpit.nativeapp.data.ConversationEntity
import com.renreren.cockpit.nativeapp.data.MessageEntity
import com.renreren.cockpit.nativeapp.openFromDrawer
import com.renreren.cockpit.nativeapp.pickDocument
import com.renreren.cockpit.nativeapp.settingsNow
import com.renreren.cockpit.nativeapp.sharedFileText
import com.renreren.cockpit.nativeapp.started
import com.renreren.cockpit.nativeapp.waitFor
import com.renreren.cockpit.nativeapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    /**
     * Order 0 puts this rule outside the compose rule, so the settings hold the free OpenRouter
     * model, which needs no API key, before the screen starts.
     */
    @get:Rule(order = 0) val appRule = AppRule { it.copy(selectedModel = "openrouter/free") }
    @get:Rule(order = 1) val compose = appCompose()

    private val dao get() = app.database.conversationDao()
    private fun conversations() = runBlocking { dao.getAllOnce() }
    /**
     * Messages of the first conversation that getAllOnce returns, or an empty list when there is
     * none.
     */
    private fun messages() = runBlocking { conversations().firstOrNull()?.let { dao.getMessagesOnce(it.id) }.orEmpty() }

    private fun send(text: String) {
        compose.onNodeWithText("Votre message…").performTextInput(text)
        compose.onNodeWithContentDescription("Envoyer").performClick()
    }

    /**
     * The reply text appears only once the whole echo has streamed in.
     */
    private fun sendAndWaitForReply(text: String = "Bonjour le cockpit") {
        compose.started()
        send(text)
        compose.waitForText("[openrouter/free] $text")
    }

    @Test fun sentMessageGetsStreamedReplyAndTitle() {
        sendAndWaitForReply()
        // The new conversation is titled with the first user message.
        assertEquals("Bonjour le cockpit", conversations().single().title)
    }

    /**
     * An 80-word message makes the streamed reply long enough to stop midway. The test waits for
     * the first assistant text, stops, and checks that the content no longer grows and never
     * reached "mot80".
     */
    @Test fun stopEndsTheGeneration() {
        compose.started()
        val long = (1..80).joinToString(" ") { "mot$it" }
        send(long)
        compose.waitFor { messages().any { it.role == "assistant" && it.content.isNotBlank() } }
        compose.onNodeWithContentDescription("Arrêter").performClick()
        compose.onNodeWithContentDescription("Envoyer").assertExists()
        val stopped = messages().last().content
        // Gives any delta that arrives after the stop time to land, so the second read would catch
        // it.
        Thread.sleep(1_500)
        assertEquals(stopped, messages().last().content)
        assertTrue(!stopped.endsWith("mot80"))
    }

    @Test fun regenerateReplacesTheLastReply() {
        sendAndWaitForReply()
        val first = messages().last()
        compose.onNodeWithContentDescription("재생성").performClick()
        // The regenerated reply is a new row with a new id. Its text equals the old one because
        // the echo depends only on the model and the last user message.
        compose.waitFor { messages().last().let { it.id != first.id && it.content == first.content } }
    }

    @Test fun renameFromTheTitle() {
        sendAndWaitForReply()
        // The title can appear in several clickable nodes, so the first one is used. It opens a
        // rename field prefilled with the title.
        compose.onAllNodes(hasText("Bonjour le cockpit") and hasClickAction())[0].performClick()
        compose.onNode(hasText("Bonjour le cockpit") and hasSetTextAction()).performTextReplacement("Crêpes")
        compose.onNodeWithText("Renommer").performClick()
        compose.waitFor { conversations().single().title == "Crêpes" }
        // The dialog closes once the rename is saved.
        compose.onNodeWithText("Renommer la conversation").assertDoesNotExist()
    }

    @Test fun duplicateCopiesConversationAndMessages() {
        sendAndWaitForReply()
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Dupliquer la conversation").performClick()
        compose.waitFor { conversations().size == 2 }
        // The copy takes the " (copie)" suffix. Both messages (the user message and the reply) are
        // copied under its new id.
        val copy = conversations().single { it.title == "Bonjour le cockpit (copie)" }
        compose.waitFor { runBlocking { dao.getMessagesOnce(copy.id) }.size == 2 }
    }

    @Test fun markdownExportSharesTheConversation() {
        sendAndWaitForReply()
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Exporter la conversation (Markdown)").performClick()
        // The Markdown starts with the title as a level-one heading, and each message sits under a
        // role heading.
        val md = compose.sharedFileText()
        assertTrue(md.startsWith("# Bonjour le cockpit"))
        assertTrue(md.contains("## Assistant\n[openrouter/free] Bonjour le cockpit"))
    }

    @Test fun copyPutsReplyOnClipboard() {
        sendAndWaitForReply()
        compose.onNodeWithContentDescription("복사").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("[openrouter/free] Bonjour le cockpit", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun textAttachmentLandsInDraft() {
        compose.started()
        compose.onNodeWithContentDescription("Joindre").performClick()
        // The attached text is collapsed into the draft: blank lines and runs of spaces become
        // single spaces, so "Ligne un\n\n  Ligne   deux" becomes "Ligne un Ligne deux".
        compose.pickDocument("notes.txt", "Ligne un\n\n  Ligne   deux")
        compose.waitForText("Ligne un Ligne deux")
    }

    @Test fun optimizeDropsBlankAndCommentLinesFromDraft() {
        compose.started()
        // Optimizing removes both the empty line and the "// note" line.
        compose.onNodeWithText("Votre message…").performTextInput("Ligne un\n\n// note\nLigne deux")
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Optimiser le brouillon").performClick()
        compose.onNode(hasSetTextAction() and hasText("Ligne un\nLigne deux")).assertExists()
    }

    /**
     * The drawer search ignores case: "VOY" matches the title "Plan de voyage" and hides "Recette
     * de crêpes". Opening the match shows its stored message.
     */
    @Test fun drawerSearchFiltersAndOpensConversation() {
        runBlocking {
            dao.upsert(ConversationEntity("c1", "Recette de crêpes", "openrouter/free"))
            dao.upsert(ConversationEntity("c2", "Plan de voyage", "openrouter/free"))
            dao.insertMessage(MessageEntity("m2", "c2", "user", "Itinéraire Lisbonne"))
        }
        compose.started()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Buscar conversaciones").performTextInput("VOY")
        compose.onNodeWithText("Recette de crêpes").assertDoesNotExist()
        compose.onNodeWithText("Plan de voyage").performClick()
        compose.waitForText("Itinéraire Lisbonne")
    }

    /**
     * The chip for "openrouter/free" reads "OpenRouter · Free". Choosing Mistral Large stores both
     * the model and the default provider, and the chip then shows the raw model id.
     */
    @Test fun modelChipOpensSheetAndChoiceIsKept() {
        compose.started()
        compose.onNodeWithText("OpenRouter · Free").performClick()
        compose.onNodeWithText("Provider & modèle").assertExists()
        compose.onNodeWithText("🌬️ Mistral").performClick()
        compose.waitForText("Mistral Large")
        compose.onNodeWithText("Mistral Large").performClick()
        compose.waitFor { settingsNow().selectedModel == "mistral-large-latest" }
        assertEquals("mistral", settingsNow().defaultProvider)
        compose.waitForText("Mistral · mistral-large-latest")
    }

    @Test fun connectionDotChecksTheCurrentProvider() {
        compose.started()
        compose.onNodeWithContentDescription("Connexion : openrouter.ai").performClick()
        // The server's OpenRouter catalog lists five models, hence "5 modèles".
        compose.waitForText("✅ OpenRouter — 5 modèles")
    }

    @Test fun ltx2CardMakesLtx2TheActiveAgent() {
        compose.started()
        // The ltx2 persona row may not exist yet when the screen starts, so the test waits for it
        // before clicking the card.
        compose.waitFor { runBlocking { app.database.personaDao().getById("ltx2") } != null }
        compose.onNodeWithText("LTX 2").performScrollTo().performClick()
        compose.waitFor { settingsNow().selectedModel == "meta-llama/llama-3.3-70b-instruct:free" }
        assertEquals("ltx2", settingsNow().currentPersonaId)
        compose.onNodeWithText("Structure une vidéo tech keynote 10 secondes").assertExists()
    }
}
