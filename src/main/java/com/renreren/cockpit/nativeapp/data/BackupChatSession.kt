package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

/** One conversation in a backup file; every field is optional. */
@JsonClass(generateAdapter = true)
internal data class BackupChatSession(
    val id: String? = null,
    val title: String? = null,
    val messages: List<BackupMessage>? = null,
    val model: String? = null,
)
