/*
 * Persona record in a backup, with a generated Moshi adapter; absent fields stay null, so readers
 * must supply their own fallbacks.
 */
package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class BackupPersona(
    val id: String? = null,
    val name: String? = null,
    val icon: String? = null,
    val prompt: String? = null,
    val model: String? = null,
)
