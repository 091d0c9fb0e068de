package app.fenrilin.android

// Bound reference to MainActivity.openClaudeConsole.
internal class UiSettingsScreenClosure1x1x2x1x1x1x1(private val receiver: Any?) : () -> Unit {
    /**
     * The receiver is bound at construction and cast on each call, so it must be a MainActivity.
     */
    override fun invoke() {
        (receiver as MainActivity).openClaudeConsole()
    }
}
