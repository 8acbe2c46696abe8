/*
 * Callback that forwards a minutes value, which may be null, to viewModel.setDailyLimit for a
 * fixed device and row.
 */
package uz.family.parentapp.apps

private class DailyLimitHandler(
    private val viewModel: AppsViewModel,
    private val deviceId: String,
    private val row: AppRowState,
) : (Int?) -> Unit {
    override fun invoke(minutes: Int?) {
        viewModel.setDailyLimit(deviceId, row, minutes)
    }
}
