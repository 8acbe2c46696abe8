/*
 * Returns the Float captured at construction, unchanged, on every call.
 */
package uz.family.parentapp.apps

private class RowProgress(private val progress: Float) : () -> Float {
    override fun invoke() = progress
}
