package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreditsData(
  val total_credits: Double? = null,
  val total_usage: Double? = null
) {
  /** Missing fields count as 0, as in OpenRouterService's credits line. */
  val limit: Double get() = total_credits ?: 0.0
  val usage: Double get() = total_usage ?: 0.0
  val usedRatio: Double get() = if (limit > 0) usage / limit else 0.0
}
