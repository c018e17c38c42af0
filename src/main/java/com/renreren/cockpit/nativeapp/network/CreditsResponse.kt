/*
 * Wraps an optional CreditsData under the data key, which decodes to null when absent.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreditsResponse(
  val data: CreditsData? = null
)
