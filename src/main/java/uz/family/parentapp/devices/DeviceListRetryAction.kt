/*
 * Gives the view model's retry as an uncalled bound reference.
 */
package uz.family.parentapp.devices

private fun DeviceListRetryAction(viewModel: DeviceListViewModel) = viewModel::retry
