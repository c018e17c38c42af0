/*
 * One entry in a streamed chunk's choices; delta is null when the JSON omits it.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StreamChoice(
    val delta: StreamDelta? = null,
)
