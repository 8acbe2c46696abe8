/*
 * Wraps a reload of one device's details as a plain no-argument callback.
 */
package uz.family.parentapp.devices

internal class DeviceDetailLoadAction(
    private val viewModel: DeviceDetailViewModel,
    private val deviceId: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.load(deviceId)
    }
}
