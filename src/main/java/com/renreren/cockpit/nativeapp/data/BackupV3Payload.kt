package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

/**
 * v3 backup payload. Every field is optional; missing fields fall back to
 * their defaults.
 */
@JsonClass(generateAdapter = true)
internal data class BackupV3Payload(
    val version: Int = 3,
    val exported: Long = System.currentTimeMillis(),
    val apiKeysMasked: Map<String, String>? = null,
    val chatSessions: List<BackupChatSession>? = null,
    val notes: List<BackupNote>? = null,
    val personas: List<BackupPersona>? = null,
    val settings: BackupSettings? = null,
    val exportType: String? = null,
)
