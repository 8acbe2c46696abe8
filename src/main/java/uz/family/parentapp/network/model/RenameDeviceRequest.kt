/*
 * Wraps one required name string; data class supplies equality and copy.
 */
package uz.family.parentapp.network.model

data class RenameDeviceRequest(val name: String)
