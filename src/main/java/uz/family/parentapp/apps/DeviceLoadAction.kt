/*
 * Callback that calls viewModel.load with a fixed device id.
 */
package uz.family.parentapp.apps

private class DeviceLoadAction(
    private val viewModel: AppsViewModel,
    private val deviceId: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.load(deviceId)
    }
}
