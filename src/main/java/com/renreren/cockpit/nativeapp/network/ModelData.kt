/*
 * Describes a model entry decoded by Moshi, with the JSON key display_name mapped to displayName.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModelData(
  val id: String? = null,
  val name: String? = null,
  @Json(name = "display_name") val displayName: String? = null
) {
  /**
   * Picks the first non-null of displayName, name and id, or an empty string.
   */
  fun resolvedName(): String = displayName ?: name ?: id ?: ""
}
