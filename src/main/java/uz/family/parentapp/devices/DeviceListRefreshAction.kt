/*
 * Gives the view model's refresh as an uncalled bound reference.
 */
package uz.family.parentapp.devices

private fun DeviceListRefreshAction(viewModel: DeviceListViewModel) = viewModel::refresh
