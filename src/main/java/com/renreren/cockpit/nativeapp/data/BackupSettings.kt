/*
 * Settings block of a backup, parsed by a generated Moshi adapter; each value is nullable, so an
 * absent field reads as null rather than as a default.
 */
package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class BackupSettings(
    val defaultProvider: String? = null,
    val systemPrompt: String? = null,
    val temp: Float? = null,
    val maxTokens: Int? = null,
    val workSubject: String? = null,
    val workBrief: String? = null,
)
