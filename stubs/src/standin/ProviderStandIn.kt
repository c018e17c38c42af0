package standin

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * STAND-IN, not the real services: the AI providers (OpenRouter, Anthropic, OpenAI, Mistral, Groq,
 * Together, Qwen, DeepSeek) can't be reached from here. One HTTPS server on 127.0.0.1:443 answers
 * the calls the app makes at its own URLs; the JVM leads the providers' host names here and trusts
 * this server's certificate (stubs/standin-setup.sh, pom.xml's standin.args).
 *
 * - GET …/models: a small catalog for the provider of the Host header.
 * - GET openrouter.ai/api/v1/credits: 10.0 credits, less what that key's replies cost.
 * - POST …/chat/completions (OpenAI-style SSE) and api.anthropic.com/v1/messages (Anthropic SSE):
 *   streams back "[model] " and the last user message, a word a delta.
 * - A model id holding "ratelimited" gets a 429, "broken" a 500, "silent" an empty stream; a
 *   provider that needs a key and gets none answers 401 (OpenRouter's :free models need none).
 */
object ProviderStandIn {
    private var server: MockWebServer? = null
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val json = moshi.adapter(Any::class.java)
    private val spentByKey = ConcurrentHashMap<String, Double>()

    /** Starts the server once for the JVM; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val dir = File(System.getProperty("standin.dir") ?: "target/standin")
        val held = HeldCertificate.decode(File(dir, "server.pem").readText() + File(dir, "server.pk8.pem").readText())
        val certificates = HandshakeCertificates.Builder().heldCertificate(held).build()
        server = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(certificates.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            try {
                start(InetAddress.getByName("127.0.0.1"), 443)
            } catch (e: BindException) {
                // Another class loader of this JVM already serves on 443.
            }
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val provider = host.removePrefix("api.").substringBefore('.').let { if (it == "dashscope-intl") "qwen" else it }
        val path = request.path.orEmpty().substringBefore('?')
        val key = request.getHeader("x-api-key") ?: request.getHeader("Authorization")?.removePrefix("Bearer ")
        return when {
            path.endsWith("/models") && request.method == "GET" ->
                if (provider != "openrouter" && key.isNullOrBlank()) unauthorized(provider) else models(provider)
            path.endsWith("/credits") ->
                if (key.isNullOrBlank()) unauthorized(provider)
                else jsonResponse(200, mapOf("data" to mapOf("total_credits" to 10.0, "total_usage" to (spentByKey[key] ?: 0.0))))
            path.endsWith("/chat/completions") || path.endsWith("/messages") -> chat(request, provider, key, path.endsWith("/messages"))
            else -> jsonResponse(404, mapOf("error" to mapOf("message" to "Not found: $path")))
        }
    }

    private fun models(provider: String): MockResponse {
        val ids = if (provider == "openrouter") {
            listOf("standin/echo:free", "standin/echo-mini:free", "openai/gpt-4o", "anthropic/claude-sonnet", "standin/echo-pro")
        } else {
            listOf("$provider-echo-small", "$provider-echo-large")
        }
        val data = ids.map { id ->
            val name = id.substringAfter('/').removeSuffix(":free").replace('-', ' ')
            if (provider == "anthropic") mapOf("id" to id, "display_name" to name) else mapOf("id" to id, "name" to name)
        }
        return jsonResponse(200, mapOf("data" to data))
    }

    @Suppress("UNCHECKED_CAST")
    private fun chat(request: RecordedRequest, provider: String, key: String?, anthropic: Boolean): MockResponse {
        val body = json.fromJson(request.body.readUtf8()) as? Map<String, Any?> ?: return error(400, "Invalid JSON body")
        val model = body["model"] as? String ?: return error(400, "model is required")
        val messages = body["messages"] as? List<Map<String, Any?>> ?: return error(400, "messages is required")
        val free = model.endsWith(":free") || model == "openrouter/free"
        when {
            key.isNullOrBlank() && !(provider == "openrouter" && free) -> return unauthorized(provider)
            anthropic && messages.any { it["role"] == "system" } -> return error(400, "system goes in the top-level system field")
            "ratelimited" in model -> return error(429, "Rate limit exceeded for $model")
            "broken" in model -> return error(500, "Model $model is unavailable")
        }
        val question = messages.lastOrNull { it["role"] == "user" }?.get("content")?.toString().orEmpty()
        val words = if ("silent" in model) emptyList() else ("[$model] $question").split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (!key.isNullOrBlank() && !free) spentByKey.merge(key, words.size * 0.001, Double::plus)
        val events = StringBuilder()
        if (anthropic) {
            events.append(event("message_start", mapOf("type" to "message_start", "message" to mapOf("model" to model))))
            words.forEachIndexed { i, word ->
                val text = if (i == 0) word else " $word"
                events.append(event("content_block_delta", mapOf("type" to "content_block_delta", "delta" to mapOf("type" to "text_delta", "text" to text))))
            }
            events.append(event("message_stop", mapOf("type" to "message_stop")))
        } else {
            words.forEachIndexed { i, word ->
                val text = if (i == 0) word else " $word"
                events.append("data: ").append(json.toJson(mapOf("choices" to listOf(mapOf("delta" to mapOf("content" to text)))))).append("\n\n")
            }
            events.append("data: [DONE]\n\n")
        }
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.toString())
            .throttleBody(96, 25, TimeUnit.MILLISECONDS)
    }

    private fun event(name: String, data: Any) = "event: $name\ndata: ${json.toJson(data)}\n\n"

    private fun unauthorized(provider: String) = error(401, "No API key for $provider")

    private fun error(code: Int, message: String) = jsonResponse(code, mapOf("error" to mapOf("message" to message, "code" to code)))

    private fun jsonResponse(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toJson(body))
}
