/*
 * Carries a message nested under error, at the top level, or both, and all are optional.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ErrorResponse(
  val error: ErrorBody? = null,
  val message: String? = null
)
