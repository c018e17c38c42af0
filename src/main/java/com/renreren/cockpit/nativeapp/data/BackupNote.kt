/*
 * Note record in a backup, handled by a generated Moshi adapter; any field may be absent or null.
 */
package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class BackupNote(
    val id: String? = null,
    val title: String? = null,
    val content: String? = null,
    val updatedAt: Long? = null,
)
