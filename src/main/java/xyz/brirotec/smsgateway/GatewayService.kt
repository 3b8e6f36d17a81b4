/*
 * Runs as a foreground Android service that keeps one WebSocket open to a server, signed with the
 * bearer secret and gateway id loaded by GatewayPrefs. Lifecycle callbacks run on the main thread,
 * and OkHttp listener callbacks, network callbacks and timers post onto a main-looper handler.
 * Each posted block checks that its socket is still the current one and that the service has not
 * stopped, so late callbacks from a replaced socket do nothing. A `send_sms` message is passed to
 * SmsSender and answered with a `job_ack`. An `event_ack` clears a stored event. A 30-second
 * heartbeat, default-network callbacks and capped exponential backoff keep the link alive.
 * `onStartCommand` must supply a config before `connect` will do anything.
 */
package xyz.brirotec.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import java.time.Instant

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Foreground service holding one authenticated WebSocket to the gateway server:
 * receives pushed `send_sms` jobs, sends each through SmsSender, and reports
 * outcomes over the same socket.
 */
class GatewayService : Service() {

  /**
   * These fields are static and volatile so other components can read the running instance and
   * link status without binding to the service.
   */
  companion object {
    /** The live service instance, or null when the service is not running. */
    @Volatile internal var active: GatewayService? = null

    /**
     * The phase is one of "Stopped", "Starting", "Connecting", "Connected" or "Reconnecting", as
     * set below.
     */
    @Volatile var linkState: LinkState = LinkState(false, "Stopped")
  }

  data class LinkState(val connected: Boolean, val phase: String)

  private val handler = Handler(Looper.getMainLooper())
  private lateinit var wakeLock: PowerManager.WakeLock
  private var socket: WebSocket? = null
  private var config: GatewayConfig? = null
  /**
   * Set only in onDestroy. Every posted block and timer checks it, so nothing reconnects after
   * teardown.
   */
  private var stopped = false
  private var connected = false
  /**
   * Backoff base in seconds, doubled by scheduleReconnect and reset to 1 on open or on a forced
   * reconnect.
   */
  private var reconnectSeconds = 1L
  private var currentNetwork: Network? = null
  private var networkRegistered = false

  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      handler.post {
        // currentNetwork starts as null, so the first report after registration also counts as a
        // change.
        if (stopped || currentNetwork == network) return@post
        currentNetwork = network
        // Promptly replace a socket bound to the old data network.
        reconnectNow()
      }
    }
    override fun onLost(network: Network) {
      handler.post {
        // A lost network only matters if it is the one currently recorded. Other networks are
        // ignored.
        if (!stopped && currentNetwork == network) {
          currentNetwork = null
          reconnectNow()
        }
      }
    }
  }

  /**
   * One shared Runnable, so removeCallbacks(reconnect) can cancel any pending retry before a new
   * one is queued.
   */
  private val reconnect = Runnable { connect() }
  private val heartbeat = object : Runnable {
    override fun run() {
      if (stopped) return
      // The wake lock is not reference counted and times out after 10 minutes, so re-acquiring it
      // every 30 seconds keeps extending it while the heartbeat runs.
      wakeLock.acquire(10 * 60 * 1000L)
      // A send that returns false, or a missing socket while marked connected, forces an immediate
      // reconnect.
      if (connected) socket?.let { if (!it.send(health("heartbeat").toString())) reconnectNow() } ?: reconnectNow()
      // Self-heal a socket that died without a callback.
      if (socket == null) connect()
      GatewayApi.flushEvents(applicationContext)
      handler.postDelayed(this, 30_000)
    }
  }

  override fun onCreate() {
    super.onCreate()
    active = this
    linkState = LinkState(false, "Starting")
    // Because the lock is not reference counted, the single release in onDestroy frees it however
    // many times it was acquired.
    wakeLock = getSystemService(PowerManager::class.java).newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK, "$packageName:gateway").apply { setReferenceCounted(false) }
    updateNotification("Connecting to gateway server", foreground = true)
    handler.post(heartbeat)
    // Network-bound self-healing: react to default network changes.
    networkRegistered = runCatching {
      getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkCallback)
    }.isSuccess
    Log.i("GatewayService", "Foreground service started (remoteMessaging)")
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val loaded = GatewayPrefs.load(this)
    // With no saved config there is nothing to connect to, so the service stops and is not
    // restarted by the system.
    if (loaded == null) { stopSelf(); return START_NOT_STICKY }
    // A changed config drops the old socket so connect can build a new one with the new
    // credentials. With the same config, connect returns early because a socket already exists.
    if (config != loaded) {
      socket?.cancel(); socket = null; connected = false
      config = loaded
    }
    connect()
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    stopped = true
    if (active === this) active = null
    linkState = LinkState(false, "Stopped")
    handler.removeCallbacksAndMessages(null)
    if (networkRegistered) {
      getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
    }
    socket?.cancel(); socket = null; connected = false
    if (wakeLock.isHeld) wakeLock.release()
    super.onDestroy()
  }

  private fun updateNotification(text: String, foreground: Boolean = false) {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(NotificationChannel("sms_gateway", "SMS Gateway", NotificationManager.IMPORTANCE_LOW))
    val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notification = Notification.Builder(this, "sms_gateway")
      .setContentTitle("SMS Gateway").setContentText(text)
      .setSmallIcon(android.R.drawable.stat_notify_sync).setContentIntent(open).setOngoing(true).build()
    if (foreground) {
      // From Android 14, startForeground must name a service type, here remote messaging.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
      else startForeground(10, notification)
    } else manager.notify(10, notification)
  }

  private fun connect() {
    // Only one socket at a time. Callers must clear socket first to force a new connection.
    if (stopped || socket != null) return
    val current = config ?: return
    if (!connected) linkState = LinkState(false, "Connecting")
    handler.removeCallbacks(reconnect)
    try {
      // An invalid URL or header makes the builder throw. The catch below then schedules a retry
      // instead of crashing.
      val request = Request.Builder().url(current.wsUrl)
        .header("Authorization", "Bearer ${current.secret}")
        .header("X-Gateway-Id", current.gatewayId).build()
      socket = GatewayApi.client.newWebSocket(request, object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          handler.post {
            if (socket !== webSocket || stopped) { webSocket.cancel(); return@post }
            // A successful open resets the backoff to 1 second.
            connected = true; reconnectSeconds = 1; linkState = LinkState(true, "Connected")
            // hello followed by an immediate heartbeat.
            webSocket.send(health("hello").toString())
            webSocket.send(health("heartbeat").toString())
            GatewayApi.flushEvents(applicationContext)
            updateNotification("Connected • ${current.gatewayId}")
            Log.i("GatewayService", "WebSocket connected")
          }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          handler.post {
            if (socket !== webSocket || stopped) return@post
            try {
              val message = JSONObject(text)
              if (message.optString("type") == "event_ack") {
                GatewayStore.get(applicationContext).acknowledge(current.gatewayId, message.getString("eventId"))
              }
              if (message.optString("type") != "send_sms") return@post
              // Both field spellings are accepted. A missing field or an unparsable ISO-8601
              // `expiresAt` throws, and then no ack is sent.
              val jobId = if (message.has("jobId")) message.getString("jobId") else message.getString("messageId")
              val body = if (message.has("message")) message.getString("message") else message.getString("body")
              val expiresAt = if (message.has("expiresAt")) Instant.parse(message.getString("expiresAt")).toEpochMilli() else null
              SmsSender.send(this@GatewayService, jobId, message.getString("to"), body, expiresAt)
              // The ack repeats the id as both jobId and messageId. It reports the stored state
              // read after SmsSender.send returns.
              val ack = JSONObject().put("type", "job_ack").put("jobId", jobId).put("messageId", jobId).put("gatewayId", current.gatewayId)
                .put("state", GatewayStore.get(applicationContext).state(current.gatewayId, jobId))
              webSocket.send(ack.toString())
            } catch (exception: Exception) {
              Log.w("GatewayService", "Malformed job rejected: ${exception.javaClass.simpleName}")
            }
          }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          // 1005 means the peer sent no status code. That code may not be sent in a close frame,
          // so the normal 1000 is sent back instead.
          val acceptedCode = if (code == 1005) 1000 else code
          webSocket.close(acceptedCode, null)
        }
        // These callbacks run on an OkHttp thread. disconnected moves the work onto the handler.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
          disconnected(webSocket, "closed_$code")
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
          disconnected(webSocket, t.javaClass.simpleName)
      })
    } catch (exception: Exception) {
      Log.e("GatewayService", "Connection configuration rejected: ${exception.javaClass.simpleName}")
      scheduleReconnect()
    }
  }

  internal fun reconnectNow() {
    if (stopped) return
    // The socket is detached before it is cancelled, so its later onFailure finds socket !==
    // webSocket and is ignored.
    val dead = socket.also { socket = null; connected = false }
    dead?.cancel()
    reconnectSeconds = 1
    linkState = LinkState(false, "Reconnecting")
    connect()
  }

  private fun disconnected(webSocket: WebSocket, cause: String) {
    handler.post {
      // Close or failure events from a replaced socket must not clear the current one.
      if (socket !== webSocket || stopped) return@post
      socket = null
      connected = false
      linkState = LinkState(false, "Reconnecting")
      updateNotification("Disconnected • reconnecting")
      Log.w("GatewayService", "WebSocket disconnected: $cause")
      scheduleReconnect()
    }
  }

  private fun scheduleReconnect() {
    if (stopped) return
    handler.removeCallbacks(reconnect)
    // Delays grow as 1, 2, 4, 8, 16, 30, 30 seconds, each with up to 500 ms of jitter. 16 doubles
    // to 32, which is capped at 30.
    handler.postDelayed(reconnect, reconnectSeconds * 1000 + (0..500).random())
    reconnectSeconds = (reconnectSeconds * 2).coerceAtMost(30)
  }

  /** Sends a status event to the server for [gateway]; dropped when offline. */
  internal fun publishStatus(gateway: String, event: JSONObject) {
    handler.post {
      // The event is dropped without retry when the link is down or belongs to another gateway.
      if (connected && config?.gatewayId == gateway) socket?.send(event.toString())
    }
  }

  private fun health(type: String): JSONObject {
    // An empty id is reported when no config has been loaded yet.
    val gateway = config?.gatewayId ?: ""
    // Registering a null receiver for this sticky broadcast just returns the last battery intent.
    val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    val carrier = runCatching {
      getSystemService(TelephonyManager::class.java).networkOperatorName
    }.getOrDefault("")
    val smsBlocked = SmsSender.blockedReason(this)
    return GatewayStore.get(this).counters(gateway)
      .put("type", type).put("gatewayId", gateway)
      // Whether SMS can be sent right now, and the reason if it cannot.
      .put("smsReady", smsBlocked == null).put("smsBlockedReason", smsBlocked ?: "")
      .put("batteryExempt", getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName))
      .put("status", if (connected) "online" else "connecting")
      .put("carrier", carrier)
      .put("subscriptionId", SubscriptionManager.getDefaultSmsSubscriptionId())
      .put("battery", if (level >= 0 && scale > 0) level * 100 / scale else JSONObject.NULL)
      .put("signal", JSONObject.NULL).put("simSlot", JSONObject.NULL)
      .put("timestamp", System.currentTimeMillis())
  }
}
