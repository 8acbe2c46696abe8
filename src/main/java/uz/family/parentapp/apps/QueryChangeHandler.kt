/*
 * Callback that writes each new string into the wrapped query state.
 */
package uz.family.parentapp.apps

private class QueryChangeHandler(private val query: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
