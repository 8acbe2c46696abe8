/*
 * Pairs a required type string with an optional param that defaults to null.
 */
package uz.family.parentapp.network.model

data class SetDeviceCommandRequest(
    val type: String,
    val param: Int? = null
)
