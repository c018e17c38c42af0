package com.renreren.cockpit.nativeapp.data

import com.squareup.moshi.JsonClass

/**
 * Projet cockpit, sérialisable en JSON.
 */
@JsonClass(generateAdapter = true)
data class CockpitProject(
    val projectName: String = "",
    val description: String = "",
    val summary: String = "",
    val currentState: String = "",
    val modules: List<String> = emptyList(),
    val roadmap: List<String> = emptyList(),
    val bugs: List<String> = emptyList(),
    val codingRules: List<String> = emptyList(),
)
