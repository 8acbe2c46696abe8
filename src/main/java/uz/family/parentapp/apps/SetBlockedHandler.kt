/*
 * Callback that passes a blocked flag to viewModel.setBlocked for a fixed device id and row.
 */
package uz.family.parentapp.apps

private class SetBlockedHandler(
    private val viewModel: AppsViewModel,
    private val deviceId: String,
    private val row: AppRowState,
) : (Boolean) -> Unit {
    override fun invoke(blocked: Boolean) {
        viewModel.setBlocked(deviceId, row, blocked)
    }
}
