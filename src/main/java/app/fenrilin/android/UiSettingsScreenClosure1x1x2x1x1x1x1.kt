package app.fenrilin.android

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MainActivity.openClaudeConsole.
internal class UiSettingsScreenClosure1x1x2x1x1x1x1(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "openClaudeConsole", "openClaudeConsole()V", 0),
    () -> Unit {
    /**
     * The receiver is bound at construction and cast on each call, so it must be a MainActivity.
     */
    override fun invoke() {
        (receiver as MainActivity).openClaudeConsole()
    }
}
