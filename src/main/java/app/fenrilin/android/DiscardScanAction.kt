/*
 * Function object that, when invoked, asks the activity to discard the scan.
 */
package app.fenrilin.android

internal class DiscardScanAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.discardScan()
    }
}
