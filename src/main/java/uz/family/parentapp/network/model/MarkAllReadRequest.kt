/*
 * Holds a single optional before string, which may be null.
 */
package uz.family.parentapp.network.model

data class MarkAllReadRequest(val before: String?)
