package app.fenrilin.android

// The "Get a key" button: opens the Claude console.
internal class SettingsOpenClaudeConsoleClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openClaudeConsole()
    }
}
