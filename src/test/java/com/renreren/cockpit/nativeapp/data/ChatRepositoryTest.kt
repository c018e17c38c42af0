package com.renreren.cockpit.nativeapp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renreren.cockpit.nativeapp.AppRule
import com.renreren.cockpit.nativeapp.app
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** ChatRepository as CockpitApplication joins it, against the providers' stand-in. */
@RunWith(AndroidJUnit4::class)
class ChatRepositoryTest {
    @get:Rule val appRule = AppRule()

    private val errors = mutableListOf<String>()

    /** Sends [question] with these settings; returns what the assistant row holds. */
    private fun reply(question: String, provider: String, model: String, failover: Boolean = true): String = runBlocking {
        app.settingsRepository.update {
            it.copy(defaultProvider = provider, selectedModel = model, orAutoFailover = failover, systemPrompt = "Sois bref")
        }
        val dao = app.database.conversationDao()
        val cid = UUID.randomUUID().toString()
        dao.upsert(ConversationEntity(cid, "Test", model))
        dao.insertMessage(MessageEntity("u-$cid", cid, "user", question, createdAt = 1))
        dao.insertMessage(MessageEntity("a-$cid", cid, "assistant", "", createdAt = 2))
        app.chatRepository.streamReply(cid, "a-$cid", cid) { errors += it }
        dao.getMessagesOnce(cid).single { it.role == "assistant" }.content
    }

    @Test fun streamedReplyIsStoredInTheAssistantRow() {
        app.apiKeyStore.set("openai", "sk-test")
        assertEquals("[gpt-4o-mini] Bonjour le cockpit", reply("Bonjour le cockpit", "openai", "gpt-4o-mini"))
        assertTrue(errors.isEmpty())
    }

    @Test fun anthropicWireFormat() {
        app.apiKeyStore.set("anthropic", "sk-ant-test")
        assertEquals("[claude-sonnet-4-20250514] Salut", reply("Salut", "anthropic", "claude-sonnet-4-20250514"))
    }

    @Test fun rateLimitFailsOverAndOtherErrorsStop() {
        app.apiKeyStore.set("openrouter", "sk-or-test")
        assertEquals("[openrouter/free] Encore", reply("Encore", "openrouter", "standin/ratelimited"))
        assertTrue(errors.isEmpty())

        assertEquals("⚠️ HTTP 500 — Model standin/broken is unavailable", reply("Encore", "openrouter", "standin/broken"))
        assertEquals(listOf("HTTP 500 — Model standin/broken is unavailable"), errors)
        assertEquals("⚠️ HTTP 429 — Rate limit exceeded for standin/ratelimited", reply("Encore", "openrouter", "standin/ratelimited", failover = false))
    }

    @Test fun openRouterWithoutKeyRefusesPaidAndSendsFree() {
        assertTrue(reply("Bonjour", "openrouter", "openai/gpt-4o").startsWith("⚠️ 🔑 Clé OpenRouter requise"))
        assertEquals("[standin/echo:free] Bonjour", reply("Bonjour", "openrouter", "standin/echo:free"))
    }

    @Test fun blankStreamCountsAsAnError() {
        app.apiKeyStore.set("mistral", "m-test")
        assertEquals("⚠️ Réponse IA vide", reply("Rien ?", "mistral", "standin-silent"))
        assertEquals(listOf("Réponse IA vide"), errors)
    }

    @Test fun modelListComesFromProviderWithKeyElseFallback() = runBlocking<Unit> {
        app.apiKeyStore.set("mistral", "m-test")
        assertEquals(listOf("mistral-echo-small", "mistral-echo-large"), app.modelService.getModelsForProvider("mistral").map { it.id })
        assertTrue(app.modelService.getModelsForProvider("groq").any { it.id == "llama-3.3-70b-versatile" })
    }
}
