/*
 * Pairs a role with content, both required strings, and has no generated Moshi adapter.
 */
package com.renreren.cockpit.nativeapp.network

data class ChatMessage(
  val role: String,
  val content: String
)
