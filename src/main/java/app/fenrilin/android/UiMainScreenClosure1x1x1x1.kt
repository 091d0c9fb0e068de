package app.fenrilin.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps a bound reference to the activity's startScan; the receiver must be a MainActivity or the
 * cast in invoke fails.
 */
internal class UiMainScreenClosure1x1x1x1(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "startScan", "startScan()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as MainActivity).startScan()
    }
}
