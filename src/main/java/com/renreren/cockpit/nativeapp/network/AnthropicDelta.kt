/*
 * Holds an optional text fragment, which Moshi leaves null when the key is absent.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnthropicDelta(
  val text: String? = null
)
