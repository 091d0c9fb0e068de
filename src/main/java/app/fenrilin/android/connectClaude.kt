package app.fenrilin.android

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Where a Claude API key is made. */
private const val CLAUDE_CONSOLE_URL = "https://console.anthropic.com/settings/keys"

/**
 * Checks the Claude API [key] with Claude, and when it is accepted stores it and turns Claude
 * reading on. [onResult] gets null on success, else the message to show.
 */
fun MainActivity.connectClaude(key: String, onResult: (String?) -> Unit) {
    lifecycleScope.launch { MainActivityConnectClaude(key, this@connectClaude, onResult)(this) }
}

/** Opens the Claude console in the browser, where the user makes an API key. */
fun MainActivity.openClaudeConsole() {
    openInBrowser(CLAUDE_CONSOLE_URL)
}
