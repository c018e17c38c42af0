/*
 * Holds an optional message string, which stays null when the JSON key is missing.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ErrorBody(
  val message: String? = null
)
