/*
 * Wraps an optional list of ModelData, where an absent data key gives null, not an empty list.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModelsResponse(
  val data: List<ModelData>? = null
)
