/*
 * Holds the settings that register returns and validateConfig checks.
 */
package xyz.brirotec.smsgateway

data class GatewayConfig(
    val serverUrl: String,
    val gatewayId: String,
    val secret: String,
    val wsUrl: String,
    val route: String,
)
