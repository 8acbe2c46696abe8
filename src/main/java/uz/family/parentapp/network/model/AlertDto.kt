/*
 * Holds one alert from the server; read time and device fields may be absent.
 */
package uz.family.parentapp.network.model

data class AlertDto(
    val id: String,
    val type: String,
    val message: String,
    val occurredAt: String,
    val readAt: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
)
