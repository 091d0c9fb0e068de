package app.fenrilin.android

// Discards the scan being named.
internal class StoragePodAppDiscardScanClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.discardScan()
    }
}
