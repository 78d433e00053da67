/*
 * Holds at most one HiveMQ MQTT 3 async client, built from MqttDetails, and passes every incoming
 * publish to MessageRouter. connect() swaps clients under the object lock and bumps a generation
 * counter. Client callbacks are posted to a single worker HandlerThread and dropped when their
 * captured generation is stale. A failed connection leads to a backoff reconnect, a one-time
 * switch to clean sessions, or a login refresh that reloads the main activity and, unless a
 * connection returns in time, gives up into AUTH_FAILED. State changes reach listeners on the main
 * thread, and connection details persist in SecureStore so resume() can restart later.
 */
package `in`.qrkey.webclient.mqtt

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttClientState
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAckReturnCode
import `in`.qrkey.webclient.AppState
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Jwt
import `in`.qrkey.webclient.util.MachineId
import `in`.qrkey.webclient.util.NetworkMonitor
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.SecureStore
import `in`.qrkey.webclient.util.Telemetry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Keeps an outbound MQTT connection to the order broker and hands its messages to [MessageRouter]. */
object MqttManager {
  /**
   * Each label is the user-facing status text; statusText uses it for every state except
   * CONNECTED.
   */
  enum class State(val label: String) {
    STOPPED("Not receiving orders"),
    CONNECTING("Connecting…"),
    RECONNECTING("Reconnecting…"),
    OFFLINE("No internet"),
    CONNECTED("Connected"),
    REFRESHING("Refreshing login…"),
    AUTH_FAILED("Login expired – open QRkey to reconnect"),
  }

  /**
   * Read without the lock from several threads (statusText, downCheck, subscribe), so writes must
   * be visible across threads.
   */
  @Volatile
  var state = State.STOPPED
    private set

  /**
   * Copy-on-write lets listeners be added or removed while a main-thread dispatch is iterating.
   */
  private val stateListeners = CopyOnWriteArrayList<(State) -> Unit>()

  private val main = Handler(Looper.getMainLooper())

  /**
   * Started on first use; retries and client callbacks all run on this one thread, so
   * reconnectTask is only ever queued and removed on one queue.
   */
  private val worker by lazy { HandlerThread("qrkey-mqtt").apply { start() }.let { Handler(it.looper) } }

  private const val STORE_KEY = "mqtt_details"
  private const val KEEP_ALIVE_S = 30
  private val REFRESH_BEFORE_EXP_MS = 10 * 60_000L
  private val FOREGROUND_RELOAD_GAP_MS = 30 * 60_000L

  private var appContext: Context? = null
  private var client: Mqtt3AsyncClient? = null
  private var details: MqttDetails? = null
  /**
   * Bumped whenever the client is replaced or dropped; callbacks carry the value from build time
   * and return early when it no longer matches.
   */
  private var generation = 0
  /**
   * Chooses CONNECTING for a first attempt and RECONNECTING afterwards.
   */
  private var everConnected = false
  /**
   * Topics subscribed on the current connection; emptied on each new connection so onConnected
   * resubscribes them all.
   */
  private val subscribed = LinkedHashSet<String>()
  /**
   * Callbacks from connect() waiting for the first successful connection.
   */
  private val pendingReplies = mutableListOf<(String) -> Unit>()
  private val backoff = Backoff()

  fun addStateListener(l: (State) -> Unit) { stateListeners += l }
  fun removeStateListener(l: (State) -> Unit) { stateListeners -= l }
  /**
   * Returns early on an unchanged state, so listeners hear each change once, always on the main
   * thread.
   */
  private fun setState(s: State) {
    if (state == s) return
    state = s
    main.post { stateListeners.forEach { it(s) } }
    watchDown(s)
  }

  /** Reports to telemetry if the order connection stays down for 10 minutes. */
  private fun watchDown(s: State) {
    // Only one check is armed per outage: later non-connected states do not restart it. Example:
    // RECONNECTING at t=0 and OFFLINE at t=3 min still fire the check at t=10 min.
    if (s == State.CONNECTED || s == State.STOPPED) {
      main.removeCallbacks(downCheck)
      downCheckPending = false
    } else if (!downCheckPending) {
      downCheckPending = true
      main.postDelayed(downCheck, 600_000L)
    }
  }

  @Volatile
  private var downCheckPending = false

  private val downCheck = Runnable {
    downCheckPending = false
    val ctx = appContext ?: return@Runnable
    val s = state
    // No report if the connection came back, orders were turned off, or there are no saved
    // details.
    if (s == State.CONNECTED || !Prefs(ctx).wantOrders || loadDetailsJson(ctx) == null) return@Runnable
    Telemetry.warn(
      Telemetry.KIND_MQTT_DOWN_10MIN,
      "Order connection down for 10 minutes (${s.name})",
      mapOf("state" to s.name.lowercase(), "online" to NetworkMonitor.online.toString()),
    )
  }

  /** Posts a state re-publish so the UI’s own state listener re-renders. */
  fun touched() = main.post { stateListeners.forEach { it(state) } }

  /**
   * A non-null client means a connection is wanted, not that it is up.
   */
  fun isActive(): Boolean = synchronized(this) { client != null }

  fun statusText(context: Context): String {
    val s = state
    return if (s == State.CONNECTED) {
      val last = Prefs(context).lastMessageAt
      if (last > 0) {
        "Connected · last message ${SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(last))}"
      } else {
        "Connected · waiting for orders"
      }
    } else {
      s.label
    }
  }

  fun saveDetails(context: Context, json: JSONObject) {
    SecureStore(context).put(STORE_KEY, json.toString())
  }

  /**
   * Missing or unparseable JSON both give null, so a corrupt entry behaves like no saved
   * connection.
   */
  fun loadDetailsJson(context: Context): JSONObject? =
    SecureStore(context).get(STORE_KEY)?.let { runCatching { JSONObject(it) }.getOrNull() }

  fun clearDetails(context: Context) {
    SecureStore(context).put(STORE_KEY, null)
  }

  /** Rough count of the brand's outlets, from their order-placed topics. */
  fun outletCount(context: Context): Int {
    // Prefers the live details, otherwise the saved JSON; returns 0 when neither yields details.
    val d = details ?: loadDetailsJson(context)?.let { MqttDetails.parse(it, "") } ?: return 0
    // Example: topics "customer-order-placed", "a-customer-order-placed" and
    // "b-customer-order-placed" give 2.
    return d.topics.count { it.endsWith("-customer-order-placed") && !it.startsWith("customer-order-placed") }
  }

  /** Connect with the given details. [reply] (if given) gets "connected" or "already connected". */
  fun connect(context: Context, d: MqttDetails, reply: ((String) -> Unit)?) {
    val ctx = context.applicationContext
    appContext = ctx
    NetworkMonitor.start(ctx)
    // Removing first keeps repeated connect calls from registering the listener twice.
    NetworkMonitor.remove(networkListener)
    NetworkMonitor.add(networkListener)
    // A fresh connect supersedes any pending give-up from a refused login.
    main.removeCallbacks(giveUpTask)
    synchronized(this) {
      val current = details
      // Same connectionKey on a live client keeps the session; subscribe re-enters this lock,
      // which JVM monitors allow.
      if (client != null && current != null && current.connectionKey == d.connectionKey) {
        // Same credentials: just refresh the topic list.
        details = d
        d.topics.forEach { subscribe(it) }
        reply?.invoke("already connected")
        return
      }
      // The old client is torn down first; its generation bump strands that client's callbacks.
      disconnectLocked()
      details = d
      if (reply != null) pendingReplies += reply
      everConnected = false
      backoff.reset()
      // The new client captures this value, one past the bump in disconnectLocked.
      generation++
      client = build(ctx, d, generation)
    }
    EventLog.connection("Connecting to ${d.host}:${d.port} (keep-alive ${KEEP_ALIVE_S}s)")
    // The connect itself runs on the worker thread, outside the lock.
    worker.post { attemptConnect() }
  }

  private fun build(ctx: Context, d: MqttDetails, gen: Int): Mqtt3AsyncClient {
    var b = MqttClient.builder().useMqttVersion3()
      .identifier(d.clientId)
      .serverHost(d.host)
      .serverPort(d.port)
    if (d.tls) b = b.sslWithDefaultConfig()
    if (d.websocket) b = b.webSocketConfig().serverPath(d.path).applyWebSocketConfig()
    // Each listener carries gen so onConnected and onDisconnected can ignore events from a
    // replaced client.
    val c = b
      .addConnectedListener { worker.post { onConnected(ctx, gen) } }
      .addDisconnectedListener { dctx -> worker.post { onDisconnected(ctx, gen, dctx.source, dctx.cause) } }
      .buildAsync()
    // ALL delivers every publish regardless of which subscription matched.
    c.publishes(MqttGlobalPublishFilter.ALL) { msg ->
      // Runs on the MQTT client’s own thread; a failing message must not break the stream.
      try {
        MessageRouter.onMessage(ctx, msg.topic.toString(), msg.payloadAsBytes)
      } catch (e: Throwable) {
        EventLog.app("Message handling failed: ${e.javaClass.simpleName}")
      }
    }
    return c
  }

  private fun attemptConnect() {
    val ctx = appContext ?: return
    // Snapshot under the lock; nothing to do once the client was stopped or given up.
    val (c, d) = synchronized(this) {
      val cc = client ?: return
      val dd = details ?: return
      cc to dd
    }
    worker.removeCallbacks(reconnectTask)
    // Only a DISCONNECTED client starts a connect, so overlapping triggers (backoff, network,
    // manual) while connecting do nothing.
    if (c.state != MqttClientState.DISCONNECTED) return
    if (!NetworkMonitor.online) {
      setState(State.OFFLINE)
      return
    }
    setState(if (everConnected) State.RECONNECTING else State.CONNECTING)
    // False normally, so the broker keeps the session; true once the broker rejected a persistent
    // session.
    val clean = Prefs(ctx).mqttCleanSessionFallback
    var cb = c.connectWith().cleanSession(clean).keepAlive(KEEP_ALIVE_S)
    // Auth is sent if either field is present; a missing username becomes an empty string.
    if (d.username != null || d.password != null) {
      cb = cb.simpleAuth().username(d.username ?: "").let { auth ->
        if (d.password != null) auth.password(d.password.toByteArray()) else auth
      }.applySimpleAuth()
    }
    // A failed connect is handled by the disconnected listener, not here.
    cb.send().whenComplete { ack, _ ->
      if (ack != null && ack.isSessionPresent) {
        EventLog.connection("Session resumed (missed messages are delivered)")
      }
    }
  }

  private fun onConnected(ctx: Context, gen: Int) {
    val topics: List<String>
    val password: String?
    val replies: List<(String) -> Unit>
    synchronized(this) {
      if (gen != generation) return
      // Set directly, not through setState, so the listeners are posted and a pending downCheck
      // cancelled by hand below.
      state = State.CONNECTED
      everConnected = true
      // Emptied so subscribe below does not skip topics from the previous connection.
      subscribed.clear()
      topics = details?.topics ?: emptyList()
      password = details?.password
      replies = pendingReplies.toList()
      pendingReplies.clear()
    }
    backoff.reset()
    EventLog.connection("Connected" + if (Prefs(ctx).mqttCleanSessionFallback) " (clean session)" else "")
    // Called outside the lock after state became CONNECTED, so subscribe sends each topic instead
    // of deferring it.
    topics.forEach { subscribe(it) }
    main.post { stateListeners.forEach { it(State.CONNECTED) } }
    watchDown(State.CONNECTED)
    // A connection restored after a refused login no longer needs the give-up.
    main.removeCallbacks(giveUpTask)
    Notifier.cancelReconnect(ctx)
    Prefs(ctx).mqttAuthFailed = false
    replies.forEach { reply -> main.post { reply("connected") } }
    // The broker password is handed on as the JWT whose expiry drives the refresh.
    scheduleRefresh(password)
  }

  private fun onDisconnected(ctx: Context, gen: Int, source: MqttDisconnectSource, cause: Throwable) {
    synchronized(this) { if (gen != generation) return } // superseded by a newer connect()
    // USER is our own disconnect(); callers that want a new connection repost attemptConnect
    // themselves.
    if (source == MqttDisconnectSource.USER) return
    // Null unless the broker answered the CONNECT with a rejection, which sends the case to the
    // else branch.
    val code = (cause as? Mqtt3ConnAckException)?.mqttMessage?.returnCode
    when {
      code == Mqtt3ConnAckReturnCode.NOT_AUTHORIZED ||
        code == Mqtt3ConnAckReturnCode.BAD_USER_NAME_OR_PASSWORD -> {
        EventLog.connection("Broker refused the login ($code)")
        Telemetry.warn(Telemetry.KIND_MQTT_LOGIN_REFUSED, "MQTT broker refused the login ($code)", mapOf("code" to code.toString()))
        // No automatic retry here: the credentials need replacing, so the page is asked to refresh
        // them.
        setState(State.REFRESHING)
        main.post { requestPageRefresh("login refused") }
      }
      // The flag persists in Prefs, so this fallback happens once and later connects use clean
      // sessions.
      code == Mqtt3ConnAckReturnCode.IDENTIFIER_REJECTED && !Prefs(ctx).mqttCleanSessionFallback -> {
        EventLog.connection("Broker rejected a persistent session; using clean sessions")
        Prefs(ctx).mqttCleanSessionFallback = true
        worker.post { attemptConnect() }
      }
      else -> {
        EventLog.connection("Disconnected: ${describe(cause)}")
        scheduleReconnect()
      }
    }
  }

  private fun describe(t: Throwable) = (t.message ?: t.javaClass.simpleName).take(120)

  private fun scheduleReconnect() {
    // No retries after stop() or giveUpAuth() cleared the client.
    if (!isActive()) return
    if (!NetworkMonitor.online) {
      setState(State.OFFLINE)
      return
    }
    val delay = backoff.nextDelayMs()
    setState(State.RECONNECTING)
    EventLog.connection("Reconnecting in ${delay / 1000.0}s (attempt ${backoff.attempt})")
    // Replaces any queued retry so at most one is pending.
    worker.removeCallbacks(reconnectTask)
    worker.postDelayed(reconnectTask, delay)
  }

  private val reconnectTask = Runnable { attemptConnect() }

  /**
   * The monitor's calling thread is not assumed; the work moves to the worker thread.
   */
  private val networkListener = NetworkMonitor.Listener { online, switched ->
    worker.post { onNetwork(online, switched) }
  }

  private fun onNetwork(online: Boolean, switched: Boolean) {
    val c = synchronized(this) { client } ?: return
    if (!online) {
      setState(State.OFFLINE)
      worker.removeCallbacks(reconnectTask)
      return
    }
    // A network change restarts the backoff from its first delay.
    backoff.reset()
    if (switched && c.state == MqttClientState.CONNECTED) {
      // Network switched: the socket is bound to the old network, so drop it and reconnect.
      c.disconnect().whenComplete { _, _ -> worker.post { attemptConnect() } }
    } else {
      attemptConnect()
    }
  }

  /** Manual "Reconnect"; resumes the saved connection if none is active. */
  fun reconnectNow(context: Context) {
    val c = synchronized(this) { client } ?: run {
      resume(context)
      return
    }
    EventLog.connection("Reconnect requested")
    backoff.reset()
    worker.post {
      // Disconnect comes back with source USER and is ignored by onDisconnected, so the reconnect
      // is posted here.
      if (c.state == MqttClientState.CONNECTED) {
        c.disconnect().whenComplete { _, _ -> worker.post { attemptConnect() } }
      } else {
        attemptConnect()
      }
    }
  }

  // --- JWT expiry refresh + login-expired recovery ---

  private val refreshTask = Runnable { requestPageRefresh("login expiring") }

  private fun scheduleRefresh(password: String?) {
    main.removeCallbacks(refreshTask)
    val exp = Jwt.expSeconds(password) ?: return
    // Example: a token expiring in 15 min refreshes in 5 min; one expiring in 8 min gives a
    // negative delay, raised to 60 s.
    val delay = exp * 1000 - REFRESH_BEFORE_EXP_MS - System.currentTimeMillis()
    main.postDelayed(refreshTask, delay.coerceAtLeast(60_000))
  }

  private fun requestPageRefresh(reason: String) {
    val ctx = appContext ?: return
    val unauthorised = reason == "login refused"
    val activity = AppState.main()
    val prefs = Prefs(ctx)
    val now = System.currentTimeMillis()
    when {
      // No activity to reload; a refused login gives up at once, an expiring one does nothing.
      activity == null ->
        // Headless: nothing to reload; on a refused login give up.
        if (unauthorised) giveUpAuth()
      // Retries through refreshTask, whose reason is "login expiring", so the retry arms no second
      // give-up; onConnected or connect cancels the 6-minute give-up.
      AppState.isForeground && now - prefs.lastAutoReloadAt <= FOREGROUND_RELOAD_GAP_MS -> {
        // Reloaded recently while in use: try again later.
        EventLog.connection("Login refresh postponed (app in use)")
        main.postDelayed(refreshTask, 5 * 60_000L)
        if (unauthorised) main.postDelayed(giveUpTask, 6 * 60_000L)
      }
      else -> {
        EventLog.connection("Reloading the POS to refresh the login ($reason)")
        prefs.lastAutoReloadAt = now
        activity.hardReload()
        // The give-up fires after 2 minutes unless onConnected or connect removes it first.
        if (unauthorised) main.postDelayed(giveUpTask, 2 * 60_000L)
      }
    }
  }

  private val giveUpTask = Runnable { giveUpAuth() }

  private fun giveUpAuth() {
    val ctx = appContext ?: return
    // The generation bump makes late callbacks from the dropped client return early.
    synchronized(this) {
      generation++
      client = null
      details = null
      subscribed.clear()
      pendingReplies.clear()
    }
    // Persisted so resume() refuses to restart until onConnected clears it.
    Prefs(ctx).mqttAuthFailed = true
    setState(State.AUTH_FAILED)
    EventLog.connection("Stopped: login expired. Open QRkey to reconnect.")
    Notifier.reconnectNeeded(ctx)
    OrderConnectionService.stop(ctx)
  }

  // --- subscriptions ---

  /** Subscribe (or record the topic so it gets a subscription when it next connects). */
  fun subscribe(topic: String, done: ((Boolean) -> Unit)? = null) {
    val c: Mqtt3AsyncClient
    synchronized(this) {
      // Recorded in details even when offline, so onConnected subscribes it later.
      details?.let { d -> if (topic !in d.topics) details = d.copy(topics = d.topics + topic) }
      c = client ?: run {
        done?.invoke(false)
        return
      }
      // True is reported for a deferred topic because it is kept in details and subscribed on
      // connect.
      if (topic in subscribed || state != State.CONNECTED) {
        done?.invoke(true)
        return
      }
      // Marked before sending so a concurrent call cannot subscribe twice; removed again if
      // sending fails.
      subscribed += topic
    }
    c.subscribeWith()
      .topicFilter(topic)
      .qos(MqttQos.AT_LEAST_ONCE)
      .send()
      .whenComplete { _, err ->
        if (err != null) {
          synchronized(this) { subscribed -= topic }
          EventLog.connection("Subscribe failed for a topic: ${err.javaClass.simpleName}")
        }
        // done runs on the main thread.
        if (done != null) main.post { done(err == null) }
      }
  }

  fun stop() {
    // Before disconnectLocked, which sets STOPPED directly and would leave setState nothing to tell.
    setState(State.STOPPED)
    synchronized(this) { disconnectLocked() }
    main.removeCallbacks(refreshTask)
    main.removeCallbacks(giveUpTask)
    EventLog.connection("Stopped")
  }

  /**
   * Must be called with the object lock held.
   */
  private fun disconnectLocked() {
    generation++ // strand any in-flight connect attempts
    worker.removeCallbacks(reconnectTask)
    val c = client
    client = null
    details = null
    subscribed.clear()
    pendingReplies.clear()
    if (c != null) {
      // Set directly, bypassing listeners and the down watch.
      state = State.STOPPED
      // The result is ignored; the disconnected event carries source USER and a stale generation.
      c.disconnect().whenComplete { _, _ -> }
    }
  }

  /** Start from the saved connection if the user wants to receive orders. */
  fun resume(context: Context): Boolean {
    // An active client counts as resumed without being touched.
    if (isActive()) return true
    val prefs = Prefs(context)
    // Stays stopped after an auth give-up or when the user does not want orders.
    if (prefs.mqttAuthFailed || !prefs.wantOrders) return false
    val json = loadDetailsJson(context) ?: return false
    val d = MqttDetails.parse(json, MachineId.get(context)) ?: return false
    EventLog.connection("Resuming saved connection")
    connect(context, d, null)
    return true
  }
}
