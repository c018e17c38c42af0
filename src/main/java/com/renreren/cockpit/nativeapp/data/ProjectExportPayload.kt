/*
 * Moshi-serialized project export data. Every field has a default, so JSON with missing keys still
 * decodes, and exportType and schemaVersion label the format.
 */
package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProjectExportPayload(
    val exportType: String = "project-export",
    val schemaVersion: Int = 1,
    val projectName: String = "",
    val version: String = "1.0.0",
    val summary: String = "",
    val description: String = "",
    val currentState: String = "",
    val modules: List<String> = emptyList(),
    val roadmap: List<String> = emptyList(),
    val bugs: List<String> = emptyList(),
    val codingRules: List<String> = emptyList(),
)
