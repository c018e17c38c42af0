/*
 * Pairs an optional type string with an optional nested AnthropicDelta, and both default to null.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnthropicStreamChunk(
  val type: String? = null,
  val delta: AnthropicDelta? = null
)
