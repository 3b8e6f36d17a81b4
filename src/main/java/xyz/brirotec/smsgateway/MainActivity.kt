/*
 * The activity drives gateway setup and shows its status. It gathers a server URL, a bearer token
 * and a device name from a QR scan, a link intent or manual entry, and registers them through
 * GatewayApi. It saves the returned config with GatewayPrefs and starts GatewayService as a
 * foreground service. render() rebuilds every view from the saved config plus the in-memory flags
 * busy, replacing, manualOpen and banner, so most handlers change those flags and then call
 * render(). While the activity is resumed, a ticker re-renders each second to pick up
 * GatewayService.linkState. registrationGeneration lets a disconnect or a newer registration make
 * an older callback do nothing.
 */
package xyz.brirotec.smsgateway

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    private lateinit var statusKicker: TextView
    private lateinit var statusTitle: TextView
    private lateinit var statusDetail: TextView
    private lateinit var statusMeta: TextView
    private lateinit var setup: View
    private lateinit var deviceName: EditText
    private lateinit var scanButton: Button
    private lateinit var manualToggle: Button
    private lateinit var manual: View
    private lateinit var server: EditText
    private lateinit var token: EditText
    private lateinit var tokenToggle: Button
    private lateinit var reviewNote: TextView
    private lateinit var connectButton: Button
    private lateinit var connectedActions: View
    private lateinit var replaceButton: Button
    private lateinit var disconnectButton: Button
    /**
     * True only between a register request and its callback; it disables the four action buttons
     * and makes render() show just the connecting status.
     */
    private var busy = false
    /**
     * When true, the setup form stays visible even though a config is saved. The saved config is
     * only replaced once a new registration succeeds.
     */
    private var replacing = false
    private var manualOpen = false
    private var tokenHidden = true
    /**
     * Mirrors onResume/onPause; the ticker and startGateway both return early while it is false.
     */
    private var resumed = false
    /**
     * Bumped by provision() and disconnect(). Each register callback compares the value it
     * captured with this one, so only the latest request may change state.
     */
    private var registrationGeneration = 0
    /**
     * A one-off message that outranks the live status in render(). It is kept across recreation
     * through the saved instance state.
     */
    private var banner: String? = null

    /**
     * Runs whatever the user answered; startGateway rechecks SEND_SMS itself and shows a banner if
     * it is still missing.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (GatewayPrefs.load(this) != null) startGateway()
    }

    /**
     * A cancelled scan or a result without the payload extra returns silently. A payload that
     * ProvisionLink.parse rejects shows the scan_wrong banner.
     */
    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val payload = result.data?.getStringExtra(ScanActivity.EXTRA_PAYLOAD) ?: return@registerForActivityResult
        val link = ProvisionLink.parse(payload)
        if (link != null) {
            showLink(link)
        } else {
            banner = getString(R.string.scan_wrong)
            render()
        }
    }

    /**
     * Reposts itself on the decor view every 1000 ms. The resumed check ends the chain if a post
     * is still pending after a pause.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!resumed) return
            render()
            window.decorView.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindViews()
        applyInsets()
        // On first creation only the remembered device name is loaded; on recreation only the four
        // flags are read back from the bundle.
        if (savedInstanceState == null) {
            deviceName.setText(uiPrefs().getString(KEY_DEVICE_NAME, "").orEmpty())
        } else {
            replacing = savedInstanceState.getBoolean(STATE_REPLACING)
            manualOpen = savedInstanceState.getBoolean(STATE_MANUAL)
            tokenHidden = savedInstanceState.getBoolean(STATE_TOKEN_HIDDEN)
            banner = savedInstanceState.getString(STATE_BANNER)
        }
        // Must run after tokenHidden is restored so the input type and button label match it.
        applyTokenVisibility()
        // Runs before render() so fields filled from a link appear in the first render.
        consumeIntent()
        render()
        requestRuntimePermissions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_REPLACING, replacing)
        outState.putBoolean(STATE_MANUAL, manualOpen)
        outState.putBoolean(STATE_TOKEN_HIDDEN, tokenHidden)
        outState.putString(STATE_BANNER, banner)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Restarts the gateway on every resume while a config is saved. resumed is set first
        // because startGateway does nothing while it is false.
        if (GatewayPrefs.load(this) != null) startGateway()
        // Removing before posting keeps a single ticker chain even if a previous one is still
        // queued.
        window.decorView.removeCallbacks(ticker)
        window.decorView.post(ticker)
    }

    override fun onPause() {
        resumed = false
        window.decorView.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes consumeIntent read this new intent rather than the one that launched the
        // activity.
        setIntent(intent)
        consumeIntent()
    }

    private fun bindViews() {
        statusKicker = findViewById(R.id.status_kicker)
        statusTitle = findViewById(R.id.status_title)
        statusDetail = findViewById(R.id.status_detail)
        statusMeta = findViewById(R.id.status_meta)
        setup = findViewById(R.id.setup)
        deviceName = findViewById(R.id.device_name)
        scanButton = findViewById(R.id.scan_button)
        manualToggle = findViewById(R.id.manual_toggle)
        manual = findViewById(R.id.manual)
        server = findViewById(R.id.server)
        token = findViewById(R.id.token)
        tokenToggle = findViewById(R.id.token_toggle)
        reviewNote = findViewById(R.id.review_note)
        connectButton = findViewById(R.id.connect_button)
        connectedActions = findViewById(R.id.connected_actions)
        replaceButton = findViewById(R.id.replace_button)
        disconnectButton = findViewById(R.id.disconnect_button)

        scanButton.setOnClickListener { openScanner() }
        manualToggle.setOnClickListener {
            manualOpen = !manualOpen
            banner = null
            render()
        }
        tokenToggle.setOnClickListener {
            tokenHidden = !tokenHidden
            applyTokenVisibility()
        }
        connectButton.setOnClickListener { provision() }
        // Shows the setup form while keeping the current config and connected state until a new
        // registration succeeds.
        replaceButton.setOnClickListener {
            replacing = true
            manualOpen = false
            banner = null
            render()
        }
        disconnectButton.setOnClickListener { confirmDisconnect() }
        // If no activity handles the battery optimization request (ActivityNotFoundException is a
        // RuntimeException), a banner is shown instead of crashing.
        findViewById<Button>(R.id.battery_button).setOnClickListener {
            try {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            } catch (e: RuntimeException) {
                banner = getString(R.string.battery_settings_unavailable)
                render()
            }
        }
    }

    /**
     * Content padding is 20 dp plus the system bar insets. For example, at density 2.75 the base
     * is 55 px, and with a 24 px status bar the top padding becomes 79 px.
     */
    private fun applyInsets() {
        val content = findViewById<View>(R.id.content)
        val density = resources.displayMetrics.density
        val baseHorizontal = (20 * density).toInt()
        val baseVertical = (20 * density).toInt()
        content.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                content.setPadding(
                    baseHorizontal + systemBars.left,
                    baseVertical + systemBars.top,
                    baseHorizontal + systemBars.right,
                    baseVertical + systemBars.bottom,
                )
            } else {
                @Suppress("DEPRECATION")
                content.setPadding(
                    baseHorizontal + insets.systemWindowInsetLeft,
                    baseVertical + insets.systemWindowInsetTop,
                    baseHorizontal + insets.systemWindowInsetRight,
                    baseVertical + insets.systemWindowInsetBottom,
                )
            }
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces the listener to run once now instead of waiting for the next inset change.
        content.requestApplyInsets()
    }

    private fun consumeIntent() {
        // Without a provisioning link in the intent, nothing changes.
        val link = ProvisionLink.fromIntent(intent) ?: return
        // A link intent is data, not a persistent command. Consume it so it
        // never fills the wizard again after the user resets or reopens.
        intent.data = null
        showLink(link)
    }

    /**
     * Fills the form and opens manual entry in replacing mode, so the user reviews the values
     * before pressing Connect. Nothing is registered here. A link name only overrides the device
     * name when it is non-empty. The banner shows the URL's host, or the whole URL when parsing
     * finds no host.
     */
    private fun showLink(link: ProvisionLink) {
        replacing = true
        manualOpen = true
        server.setText(link.serverUrl)
        token.setText(link.token)
        tokenHidden = true
        applyTokenVisibility()
        if (link.name.isNotEmpty()) deviceName.setText(link.name)
        banner = getString(R.string.code_ready, Uri.parse(link.serverUrl).host ?: link.serverUrl)
        render()
        // Focuses the name field when the link left it blank, since Connect requires it.
        if (deviceName.text.isNullOrBlank()) deviceName.requestFocus()
    }

    private fun openScanner() {
        // Devices without any camera are sent to manual entry instead of the scanner.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            manualOpen = true
            banner = getString(R.string.no_camera)
            render()
            return
        }
        banner = null
        scanLauncher.launch(Intent(this, ScanActivity::class.java))
    }

    private fun applyTokenVisibility() {
        // Toggles between a masked and a visible password field, then moves the cursor to the end
        // of the token text.
        token.inputType =
            InputType.TYPE_CLASS_TEXT or (if (tokenHidden) InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        token.setSelection(token.text?.length ?: 0)
        tokenToggle.setText(if (tokenHidden) R.string.show_token else R.string.hide_token)
    }

    private fun uiPrefs(): SharedPreferences = getSharedPreferences(UI_PREFS, MODE_PRIVATE)

    /**
     * SEND_SMS is always checked, POST_NOTIFICATIONS only on API 33 and later. The dialog is
     * launched only when at least one of them is missing.
     */
    private fun requestRuntimePermissions() {
        val missing = mutableListOf<String>()
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            missing += Manifest.permission.SEND_SMS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) missing += Manifest.permission.POST_NOTIFICATIONS
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    /**
     * Hides the keyboard, checks SEND_SMS, and requires all three trimmed fields to be non-blank
     * before anything is sent.
     */
    private fun provision() {
        currentFocus?.let { focused ->
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(focused.windowToken, 0)
        }
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestRuntimePermissions()
            banner = getString(R.string.need_sms)
            render()
            return
        }
        val serverUrl = server.text.toString().trim()
        val bearerToken = token.text.toString().trim()
        val name = deviceName.text.toString().trim()
        if (serverUrl.isBlank() || bearerToken.isBlank() || name.isBlank()) {
            manualOpen = true
            banner = getString(R.string.missing_fields)
            render()
            return
        }
        busy = true
        banner = null
        render()
        // The callback captures this value; a later provision or disconnect changes
        // registrationGeneration and so silences it.
        val generation = ++registrationGeneration
        GatewayApi.register(serverUrl, bearerToken, name) { result ->
            runOnUiThread {
                // The callback is marshalled to the UI thread, then dropped if the activity is
                // gone or the request is stale.
                if (isDestroyed || generation != registrationGeneration) return@runOnUiThread
                busy = false
                result.onSuccess { config ->
                    try {
                        // If saving throws, the save_failed banner shows while replacing and the
                        // fields stay as they are, so Connect can be pressed again.
                        GatewayPrefs.save(this, config)
                        // Only the non-secret display name is kept in the UI prefs.
                        uiPrefs().edit().putString(KEY_DEVICE_NAME, name).apply()
                        // Clears the entered token once the config holds it.
                        token.setText("")
                        replacing = false
                        manualOpen = false
                        banner = null
                        render()
                        startGateway()
                    } catch (e: Exception) {
                        banner = getString(R.string.save_failed)
                        render()
                    }
                }
                result.onFailure { e ->
                    // The entered fields stay so the code can be retried.
                    banner = e.message?.takeIf { it.isNotBlank() } ?: getString(R.string.provision_failed)
                    render()
                }
            }
        }
    }

    private fun confirmDisconnect() {
        AlertDialog.Builder(this)
            .setTitle(R.string.disconnect_title)
            .setMessage(R.string.disconnect_message)
            .setPositiveButton(R.string.disconnect) { _, _ -> disconnect() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Bumping the generation makes any registration still in flight finish without effect. The
     * service is stopped before the saved config is cleared.
     */
    private fun disconnect() {
        registrationGeneration++
        busy = false
        replacing = false
        manualOpen = false
        stopService(Intent(this, GatewayService::class.java))
        GatewayPrefs.clear(this)
        token.setText("")
        banner = getString(R.string.disconnected)
        render()
    }

    /**
     * Reads the config fresh on each call. Setup shows when there is no config or when replacing;
     * connectedActions is exactly the opposite; the review note appears only with both a config
     * and replacing.
     */
    private fun render() {
        val config = GatewayPrefs.load(this)
        val hasConfig = config != null
        val ignoringBatteryOptimizations =
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        findViewById<Button>(R.id.battery_button).visibility =
            if (ignoringBatteryOptimizations) View.GONE else View.VISIBLE

        setup.visibility = if (hasConfig && !replacing) View.GONE else View.VISIBLE
        connectedActions.visibility = if (hasConfig && !replacing) View.VISIBLE else View.GONE
        manual.visibility = if (manualOpen) View.VISIBLE else View.GONE
        manualToggle.setText(if (manualOpen) R.string.hide_manual else R.string.show_manual)
        reviewNote.visibility = if (hasConfig && replacing) View.VISIBLE else View.GONE
        reviewNote.text = getString(R.string.replace_warning)
        connectButton.isEnabled = !busy
        scanButton.isEnabled = !busy
        replaceButton.isEnabled = !busy
        disconnectButton.isEnabled = !busy

        // Status priority: busy, then banner, then no config, then the live link state. The busy
        // branch returns early and leaves statusMeta as it was last set.
        if (busy) {
            statusKicker.setText(R.string.kicker_setup)
            statusTitle.setTextColor(getColor(R.color.ink))
            statusTitle.text = getString(R.string.connecting)
            statusDetail.text = getString(R.string.detail_connecting)
            return
        } else if (banner != null) {
            statusKicker.setText(if (hasConfig) R.string.kicker_phone else R.string.kicker_setup)
            statusTitle.setTextColor(getColor(R.color.ink))
            statusTitle.text = getString(R.string.status_check)
            statusDetail.text = banner
        } else if (!hasConfig) {
            statusKicker.setText(R.string.kicker_setup)
            statusTitle.setTextColor(getColor(R.color.ink))
            statusTitle.text = getString(R.string.status_idle)
            statusDetail.text = getString(R.string.status_idle_detail)
        } else {
            // For the detail line, a blocked SMS reason wins, then the battery warning while
            // connected, then phase texts. Phases are matched as the exact strings "Reconnecting"
            // and "Stopped"; any other phase shows the connecting text.
            val state = GatewayService.linkState
            val blocked = SmsSender.blockedReason(this)
            statusKicker.setText(R.string.kicker_phone)
            statusTitle.setTextColor(getColor(if (state.connected) R.color.green else R.color.amber))
            statusTitle.text =
                getString(if (state.connected) R.string.status_online else R.string.status_offline)
            statusDetail.text = when {
                blocked != null -> getString(R.string.sms_blocked, blocked)
                state.connected && !ignoringBatteryOptimizations -> getString(R.string.battery_warning)
                state.connected -> getString(R.string.detail_online)
                state.phase == "Reconnecting" -> getString(R.string.detail_reconnect)
                state.phase == "Stopped" -> getString(R.string.detail_stopped)
                else -> getString(R.string.detail_connecting)
            }
        }

        // The server, route and gateway id stay visible whenever a config exists, including while
        // replacing it.
        if (config != null) {
            statusMeta.visibility = View.VISIBLE
            statusMeta.text = getString(
                R.string.status_meta,
                config.serverUrl,
                config.route,
                config.gatewayId,
            )
        } else {
            statusMeta.visibility = View.GONE
        }
    }

    /**
     * Does nothing unless resumed. Without SEND_SMS only a banner is shown. IllegalStateException
     * covers the platform refusing a foreground service start from the background, and
     * SecurityException shows a permission banner.
     */
    private fun startGateway() {
        if (!resumed) return
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            banner = getString(R.string.need_sms_start)
            render()
        } else {
            try {
                startForegroundService(Intent(this, GatewayService::class.java))
            } catch (e: IllegalStateException) {
                banner = getString(R.string.reopen)
                render()
            } catch (e: SecurityException) {
                banner = getString(R.string.permission_unavailable)
                render()
            }
        }
    }

    private companion object {
        /**
         * A preference file separate from GatewayPrefs; it holds only the device name.
         */
        const val UI_PREFS = "gateway_ui"
        const val KEY_DEVICE_NAME = "device_name"
        /**
         * The STATE_ keys name the flags saved in onSaveInstanceState and read back in onCreate.
         */
        const val STATE_BANNER = "banner"
        const val STATE_REPLACING = "replacing"
        const val STATE_MANUAL = "manual"
        const val STATE_TOKEN_HIDDEN = "token_hidden"
    }
}
