package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreditsData(
  val total_credits: Double? = null,
  val total_usage: Double? = null
)
