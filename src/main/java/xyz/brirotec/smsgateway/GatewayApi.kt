/*
 * Talks to the gateway's HTTPS server: it checks server and WebSocket settings, registers a device
 * with a token to get a GatewayConfig, and uploads status events. postEvent first saves each event
 * in GatewayStore, then a single background thread drains the queue in order. Each event is POSTed
 * with its eventId as idempotency key and acknowledged in the store only after a successful
 * response. Two atomic flags keep at most one drain running without losing a flush request.
 * Registration is asynchronous through OkHttp callbacks, while the drain makes blocking calls on
 * its own thread.
 */
package xyz.brirotec.smsgateway

import android.content.Context
import android.util.Log

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

object GatewayApi {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Volatile so a replaced client is seen by the worker and callback threads. Redirects are
     * disabled, so a 3xx reply reaches the code as is and counts as unsuccessful.
     */
    @Volatile
    internal var client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * A single thread, so queued events upload one at a time in store order.
     */
    private val events = Executors.newSingleThreadExecutor()
    // Guards against more than one flush running at a time.
    private val flushing = AtomicBoolean(false)
    // Set by each request, so one that comes while a flush is ending runs another flush.
    private val flushRequested = AtomicBoolean(false)

    /**
     * A root URL, which HttpUrl prints with a trailing slash, comes back without it, so appending
     * a path gives a single slash. Unparseable input throws from toHttpUrl.
     */
    fun normalizeServer(url: String): String {
        val parsed = url.trim().toHttpUrl()
        require(parsed.isHttps && parsed.username.isEmpty() && parsed.password.isEmpty() &&
            parsed.query == null && parsed.fragment == null) {
            "Use an HTTPS server URL without credentials or query parameters"
        }
        return parsed.toString().trimEnd('/')
    }

    fun validateConfig(config: GatewayConfig) {
        normalizeServer(config.serverUrl)
        require(config.gatewayId.isNotBlank() && config.gatewayId.length <= 128 && config.secret.isNotBlank()) {
            "Invalid gateway credentials"
        }
        require(config.wsUrl.startsWith("wss://")) { "The gateway requires a secure WSS connection" }
        // HttpUrl parses only http and https, so the scheme is swapped to let it check the rest of
        // the WSS URL.
        val parsed = config.wsUrl.replaceFirst("wss://", "https://").toHttpUrl()
        require(parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.fragment == null) { "Invalid WebSocket URL" }
    }

    /**
     * Failures before sending go through the callback instead of being thrown. Early failures call
     * back on the caller's thread, and network results call back on an OkHttp thread.
     */
    fun register(serverUrl: String, token: String, name: String, callback: (Result<GatewayConfig>) -> Unit) {
        val base: String
        val request: Request
        try {
            base = normalizeServer(serverUrl)
            require(token.isNotBlank() && name.isNotBlank()) { "Token and device name are required" }
            request = Request.Builder()
                .url("$base/v1/gateways/register")
                .post(JSONObject().put("token", token.trim()).put("name", name.trim()).toString().toRequestBody(jsonType))
                .build()
        } catch (error: Exception) {
            callback(Result.failure(error)); return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) = callback(Result.failure(error))
            override fun onResponse(call: Call, response: Response) {
                // An HTTP error, bad JSON, a missing field or a config that fails validateConfig
                // all become a failure. A missing route becomes "default", and serverUrl is the
                // normalized input rather than anything from the reply.
                callback(runCatching {
                    response.use {
                        if (!it.isSuccessful) throw IOException("Registration failed (HTTP ${it.code})")
                        JSONObject(it.body.string()).let { json ->
                            GatewayConfig(
                                base,
                                json.getString("gatewayId"),
                                json.getString("secret"),
                                json.getString("wsUrl"),
                                json.optString("route", "default"),
                            ).also(::validateConfig)
                        }
                    }
                })
            }
        })
    }

    /**
     * Without an explicit id it falls back to the saved config, and with neither the event is
     * dropped. The envelope is stored before any upload, so it survives a failed send.
     */
    fun postEvent(context: Context, payload: JSONObject, gatewayId: String? = null) {
        val appContext = context.applicationContext
        val ownerId = gatewayId ?: GatewayPrefs.load(appContext)?.gatewayId ?: return
        val envelope = GatewayStore.get(appContext).enqueue(ownerId, payload)
        GatewayService.active?.publishStatus(ownerId, envelope)
        flushEvents(appContext)
    }

    /**
     * The request flag is set before claiming the lock. A caller that loses the race leaves the
     * flag set, and the running drain's finally block then starts another pass.
     */
    fun flushEvents(context: Context) {
        flushRequested.set(true)
        if (!flushing.compareAndSet(false, true)) return
        events.execute {
            try {
                // Cleared at the start, so only requests arriving during this pass cause a rerun.
                flushRequested.set(false)
                val store = GatewayStore.get(context)
                while (true) {
                    // Config is reloaded on every iteration, so clearing it stops the drain.
                    val config = GatewayPrefs.load(context) ?: break
                    val envelope = store.nextEvent(config.gatewayId) ?: break
                    val request = Request.Builder()
                        .url("${config.serverUrl}/v1/gateways/events")
                        .header("Authorization", "Bearer ${config.secret}")
                        .header("X-Gateway-Id", config.gatewayId)
                        .header("Idempotency-Key", envelope.getString("eventId"))
                        .post(envelope.toString().toRequestBody(jsonType))
                        .build()
                    // A non-2xx status aborts the whole drain and leaves this event unacknowledged
                    // at the head. The next flush sends it again with the same Idempotency-Key.
                    client.newCall(request).execute().use {
                        if (!it.isSuccessful) throw IOException("Event upload HTTP ${it.code}")
                    }
                    store.acknowledge(config.gatewayId, envelope.getString("eventId"))
                }
            } catch (error: Exception) {
                // Only the exception class is logged.
                Log.w("GatewayApi", "Status retained for retry: ${error.javaClass.simpleName}")
            } finally {
                flushing.set(false)
                // This only queues another task on the executor. flushing is reset first so that
                // its compareAndSet can succeed.
                if (flushRequested.get()) flushEvents(context)
            }
        }
    }
}
