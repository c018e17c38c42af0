/*
 * Holds one provider's id, display text, base URL and request paths, with defaults for an
 * OpenAi-style API that needs a key.
 */
package com.renreren.cockpit.nativeapp.data

data class ProviderDef(
    val id: String,
    val name: String,
    val icon: String,
    val baseUrl: String,
    val chatPath: String = "/chat/completions",
    val modelsPath: String = "/models",
    val apiStyle: ApiStyle = ApiStyle.OpenAi,
    val needsKey: Boolean = true,
    val keyHint: String = "",
    val description: String = "",
)
