package app.fenrilin.android

/** Home's scan button: starts a scan. */
internal class MainScreenScanClick(
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        activity.startScan()
    }
}
