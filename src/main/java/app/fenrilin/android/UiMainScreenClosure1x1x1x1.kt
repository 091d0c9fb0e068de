package app.fenrilin.android

/**
 * Wraps a bound reference to the activity's startScan; the receiver must be a MainActivity or the
 * cast in invoke fails.
 */
internal class UiMainScreenClosure1x1x1x1(
    private val receiver: Any
) : Function0<Unit> {
    override fun invoke() {
        (this.receiver as MainActivity).startScan()
    }
}
