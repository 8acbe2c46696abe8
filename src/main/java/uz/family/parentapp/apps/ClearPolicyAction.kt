/*
 * Callback that calls viewModel.clearPolicy with a fixed device id and row.
 */
package uz.family.parentapp.apps

private class ClearPolicyAction(
    private val viewModel: AppsViewModel,
    private val deviceId: String,
    private val row: AppRowState,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearPolicy(deviceId, row)
    }
}
