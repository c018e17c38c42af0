package com.renreren.cockpit.nativeapp.network

import com.renreren.cockpit.nativeapp.data.ApiStyle
import com.renreren.cockpit.nativeapp.data.OpenRouterConstants
import com.renreren.cockpit.nativeapp.data.ProviderConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A non-2xx answer from a provider, with its HTTP code. */
class ChatHttpException(val code: Int, message: String) : IOException(message)

/**
 * Streams a chat reply from a provider (SSE): OpenAI-style `choices[].delta.content` chunks up to
 * `[DONE]`, or Anthropic `content_block_delta` events.
 */
class AiChatService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val bodyAdapter = moshi.adapter(Map::class.java)
    private val chunkAdapter = moshi.adapter(StreamChunk::class.java)
    private val anthropicAdapter = moshi.adapter(AnthropicStreamChunk::class.java)
    private val errorAdapter = moshi.adapter(ErrorResponse::class.java)

    suspend fun streamChat(
        provider: String,
        model: String,
        messages: List<ChatMessage>,
        apiKey: String?,
        temperature: Float,
        maxTokens: Int,
        sessionId: String,
        onDelta: suspend (String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val def = ProviderConfig.byId(provider) ?: throw IllegalArgumentException("Provider inconnu : $provider")
        val anthropic = def.apiStyle == ApiStyle.Anthropic
        val turns = { list: List<ChatMessage> -> list.map { mapOf("role" to it.role, "content" to it.content) } }
        val body = if (anthropic) {
            val system = messages.filter { it.role == "system" }.joinToString("\n\n") { it.content }
            mapOf(
                "model" to model, "max_tokens" to maxTokens, "temperature" to temperature, "stream" to true,
                "messages" to turns(messages.filter { it.role != "system" }),
                "metadata" to mapOf("user_id" to sessionId),
            ) + (if (system.isNotBlank()) mapOf("system" to system) else emptyMap())
        } else {
            mapOf(
                "model" to model, "messages" to turns(messages), "temperature" to temperature,
                "max_tokens" to maxTokens, "stream" to true, "user" to sessionId,
            )
        }
        val request = Request.Builder().url(def.baseUrl + def.chatPath).apply {
            post(bodyAdapter.toJson(body).toRequestBody("application/json".toMediaType()))
            addHeader("Accept", "text/event-stream")
            if (anthropic) {
                addHeader("x-api-key", apiKey.orEmpty())
                addHeader("anthropic-version", "2023-06-01")
            } else if (!apiKey.isNullOrBlank()) {
                addHeader("Authorization", "Bearer $apiKey")
            }
            if (provider == "openrouter") {
                addHeader("HTTP-Referer", OpenRouterConstants.APP_REFERER)
                addHeader("X-OpenRouter-Title", OpenRouterConstants.APP_TITLE)
                addHeader("X-OpenRouter-Categories", OpenRouterConstants.APP_CATEGORIES)
            }
        }.build()
        val call = client.newCall(request)
        // Stopping the generation cancels the coroutine; the blocked read is cancelled with it.
        val cancelHook = coroutineContext.job.invokeOnCompletion { call.cancel() }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val raw = response.body?.string().orEmpty()
                    val error = runCatching { errorAdapter.fromJson(raw) }.getOrNull()
                    val message = error?.error?.message ?: error?.message ?: raw.take(200)
                    throw ChatHttpException(response.code, "HTTP ${response.code} — $message")
                }
                val source = response.body!!.source()
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    if (data.isEmpty()) continue
                    val text = if (anthropic) {
                        anthropicAdapter.fromJson(data)?.delta?.text
                    } else {
                        chunkAdapter.fromJson(data)?.choices?.firstOrNull()?.delta?.content
                    }
                    coroutineContext.ensureActive()
                    if (!text.isNullOrEmpty()) onDelta(text)
                }
            }
        } finally {
            cancelHook.dispose()
        }
    }

    /** A 429, or an error whose message speaks of a rate limit. */
    fun isRateLimitError(e: Throwable): Boolean =
        (e as? ChatHttpException)?.code == 429 || e.message?.contains("rate limit", ignoreCase = true) == true
}
