/*
 * Keeps one gateway registration as five strings in a private preferences file. save writes them
 * in one synchronous commit and throws IOException when that commit fails; load rebuilds the
 * config, and clear removes every key.
 */
package xyz.brirotec.smsgateway

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException

/**
 * The saved registration, in the app's private preferences. load returns null when none is saved.
 */
object GatewayPrefs {
    private const val NAME = "gateway"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun load(context: Context): GatewayConfig? {
        val prefs = prefs(context)
        // Each missing key returns null from load at once, so a set with any key absent reads as
        // no registration at all.
        return GatewayConfig(
            prefs.getString("serverUrl", null) ?: return null,
            prefs.getString("gatewayId", null) ?: return null,
            prefs.getString("secret", null) ?: return null,
            prefs.getString("wsUrl", null) ?: return null,
            prefs.getString("route", null) ?: return null,
        )
    }

    fun save(context: Context, config: GatewayConfig) {
        val saved = prefs(context).edit()
            .putString("serverUrl", config.serverUrl)
            .putString("gatewayId", config.gatewayId)
            .putString("secret", config.secret)
            .putString("wsUrl", config.wsUrl)
            .putString("route", config.route)
            .commit()
        if (!saved) throw IOException("save_failed")
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().commit()
    }
}
