/*
 * One streamed completion chunk; when choices is missing, it parses as an empty list.
 */
package com.renreren.cockpit.nativeapp.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StreamChunk(
    val choices: List<StreamChoice> = emptyList(),
)
