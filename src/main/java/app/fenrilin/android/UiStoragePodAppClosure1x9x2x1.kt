package app.fenrilin.android

// Bound reference to MainActivity.discardScan on the given receiver.
internal class UiStoragePodAppClosure1x9x2x1(private val receiver: Any?) : () -> Unit {
    /**
     * Throws ClassCastException if the receiver is not a MainActivity.
     */
    override fun invoke() {
        (receiver as MainActivity).discardScan()
    }
}
