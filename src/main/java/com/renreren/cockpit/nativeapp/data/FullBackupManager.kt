/*
 * Serialises the app's conversations with their messages, personas, notes, selected settings and
 * masked API keys into one version-3 JSON payload, and merges such a payload back into the local
 * stores. Export reads each DAO and the settings flow once, then toJson turns the payload into
 * text with Moshi. Import parses the text, turns a project-export into version 3, checks its shape
 * in validate, then writes sessions, notes, personas and settings in that order and returns the
 * count for each kind. Masked keys are exported, but import never writes to the key store.
 */
package com.renreren.cockpit.nativeapp.data

import com.renreren.cockpit.nativeapp.security.ApiKeyStore
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Export/import complet (clés masquées, conversations, personas, notes, réglages).
 * Format v3, accepte aussi les project-export.
 */
class FullBackupManager(
  private val conversationDao: ConversationDao,
  private val personaDao: PersonaDao,
  private val noteDao: NoteDao,
  private val apiKeyStore: ApiKeyStore,
  private val settingsRepository: SettingsRepository,
) {
  /**
   * One Moshi instance serves both the typed payload adapter and the untyped Map read in
   * importFromJson; the Kotlin reflection factory builds adapters for the data classes.
   */
  private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
  private val adapter = moshi.adapter(BackupV3Payload::class.java)

  internal suspend fun buildExport(): BackupV3Payload {
    val settings = settingsRepository.settings.first()
    // Only a prefix of each key survives: "sk-abcdef12" (11 characters) becomes "sk-abc...", while
    // a key of six characters or fewer becomes just "...".
    val keys = apiKeyStore.getAllConfigured().mapValues { (_, v) ->
      if (v.length > 6) v.take(6) + "..." else "..."
    }
    val conversations = conversationDao.getAllOnce()
    val sessions = conversations.map { conv ->
      val messages = conversationDao.getMessagesOnce(conv.id)
      BackupChatSession(
        id = conv.id,
        title = conv.title,
        messages = messages.map { BackupMessage(role = it.role, content = it.content) },
        model = conv.modelId,
      )
    }
    val personas = personaDao.observeAll().first().map {
      BackupPersona(id = it.id, name = it.name, icon = it.icon, prompt = it.prompt, model = it.model)
    }
    val notes = noteDao.observeAll().first().map {
      BackupNote(id = it.id, title = it.title, content = it.content, updatedAt = it.updatedAt)
    }
    return BackupV3Payload(
      version = 3,
      exported = System.currentTimeMillis(),
      apiKeysMasked = keys,
      chatSessions = sessions,
      notes = notes,
      personas = personas,
      settings = BackupSettings(
        defaultProvider = settings.defaultProvider,
        systemPrompt = settings.systemPrompt,
        temp = settings.temperature,
        maxTokens = settings.maxTokens,
      ),
    )
  }

  internal fun toJson(payload: BackupV3Payload): String = adapter.toJson(payload)

  @Throws(IOException::class)
  suspend fun importFromJson(json: String): BackupImportSummary {
    // Moshi returns null for a JSON "null" and throws on malformed input. The text is parsed once;
    // a project-export's version is a string such as "1.0.0", so it is dropped before the typed
    // read.
    val tree = moshi.adapter(Map::class.java).fromJson(json)
    val raw = adapter.fromJsonValue(if (tree?.get("exportType") == "project-export") tree - "version" else tree)
      ?: throw IllegalArgumentException("JSON invalide")
    val payload = if (raw.exportType == "project-export") {
      // The string version was removed before parsing, so it is set to 3 here.
      raw.copy(version = 3)
    } else {
      raw
    }
    validate(payload)

    var sessionsCount = 0
    var messagesCount = 0
    var notesCount = 0
    var personasCount = 0

    // Only the first 500 sessions, and the first 500 messages of each, are imported. A session
    // without a usable id gets a random UUID so that its messages still point to a conversation.
    payload.chatSessions?.take(500)?.forEach { session ->
      val convId = session.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
      conversationDao.upsert(
        ConversationEntity(
          id = convId,
          title = session.title?.take(200)?.ifBlank { null } ?: "Conversation importée",
          modelId = session.model?.ifBlank { null } ?: "openrouter/auto",
        ),
      )
      sessionsCount++
      session.messages?.take(500)?.forEach { msg ->
        if (msg.content.isBlank()) return@forEach
        conversationDao.insertMessage(
          MessageEntity(
            id = UUID.randomUUID().toString(),
            conversationId = convId,
            role = msg.role.ifBlank { "user" },
            content = msg.content,
          ),
        )
        messagesCount++
      }
    }

    payload.notes?.take(500)?.let { notes ->
      val entities = notes.mapNotNull { n ->
        n.content ?: return@mapNotNull null
        NoteEntity(
          id = n.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
          title = n.title?.take(120)?.ifBlank { null } ?: "Note",
          content = n.content,
          updatedAt = n.updatedAt ?: System.currentTimeMillis(),
        )
      }
      noteDao.upsertAll(entities)
      notesCount = entities.size
    }

    payload.personas?.take(100)?.let { personas ->
      val entities = personas.mapNotNull { p ->
        val name = p.name?.trim()?.ifBlank { null } ?: return@mapNotNull null
        PersonaEntity(
          id = p.id?.takeIf { it.isNotBlank() } ?: "p${UUID.randomUUID()}",
          name = name.take(80),
          icon = p.icon?.take(8) ?: "🤖",
          prompt = p.prompt ?: "",
          model = p.model ?: "",
          isBuiltin = DefaultPersonas.all.any { d -> d.id == p.id },
        )
      }
      personaDao.upsertAll(entities)
      personasCount = entities.size
    }

    payload.settings?.let { s ->
      settingsRepository.update { cur ->
        cur.copy(
          defaultProvider = s.defaultProvider?.takeIf { ProviderConfig.byId(it) != null } ?: cur.defaultProvider,
          temperature = s.temp ?: cur.temperature,
          maxTokens = s.maxTokens ?: cur.maxTokens,
          systemPrompt = s.systemPrompt ?: cur.systemPrompt,
        )
      }
    }

    return BackupImportSummary(sessionsCount, messagesCount, notesCount, personasCount)
  }

  /**
   * Accepts version 3 with sessions, any project-export, or any payload that has sessions or
   * personas. A payload with only notes or settings is rejected.
   */
  private fun validate(raw: BackupV3Payload) {
    val isBackup = raw.version == 3 && raw.chatSessions != null
    val isProject = raw.exportType == "project-export"
    val legacy = raw.chatSessions != null || raw.personas != null
    if (!isBackup && !isProject && !legacy) {
      throw IllegalArgumentException("Format non reconnu — backup v3 ou project-export attendu")
    }
  }
}
