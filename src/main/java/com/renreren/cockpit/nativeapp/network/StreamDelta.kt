/*
 * The incremental text of a streamed choice; content is null when the JSON omits it.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StreamDelta(
    val content: String? = null,
)
