/*
 * Backup chat message for Moshi; an absent role becomes user and absent content becomes empty.
 */
package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class BackupMessage(
    val role: String = "user",
    val content: String = "",
)
