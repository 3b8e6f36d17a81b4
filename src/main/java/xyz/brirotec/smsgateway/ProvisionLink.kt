package xyz.brirotec.smsgateway

import android.content.Intent
import android.net.Uri

data class ProvisionLink(val serverUrl: String, val token: String, val name: String) {
    companion object {
        fun fromIntent(intent: Intent?): ProvisionLink? = intent?.data?.toString()?.let(::parse)

        fun parse(raw: String): ProvisionLink? {
            val uri = Uri.parse(raw.trim())
            if (!uri.isHierarchical || uri.scheme != "smsboot" || uri.host != "provision") return null
            val token = uri.getQueryParameter("token")?.trim().orEmpty()
            // The token must be 32 to 128 characters after trimming, with no whitespace or control
            // characters inside.
            if (token.length !in 32..128 || token.any { it.isWhitespace() || Character.isISOControl(it) }) return null
            val url = try {
                // Any exception from normalizeServer, including for a missing url, becomes null.
                GatewayApi.normalizeServer(uri.getQueryParameter("url").orEmpty())
            } catch (e: Exception) {
                return null
            }
            // The name may be empty but not longer than 80 characters.
            val name = uri.getQueryParameter("name")?.trim().orEmpty()
            if (name.length > 80 || name.any(Char::isISOControl)) return null
            return ProvisionLink(url, token, name)
        }
    }
}
