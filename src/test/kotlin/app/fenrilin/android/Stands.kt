package app.fenrilin.android

import stubs.AnthropicStub
import stubs.GitHubStub
import stubs.StayPullerStub
import stubs.UpdateStub

/**
 * The stand-ins, started once on 127.0.0.1, and the settings that point the app at them
 * (system properties that the clients read before their BuildConfig defaults).
 */
object Stands {
    val stayPuller: StayPullerStub by lazy {
        StayPullerStub().start().also { System.setProperty("fenrilin.staypuller.url", it.url) }
    }
    val gitHub: GitHubStub by lazy {
        GitHubStub().start().also { System.setProperty("fenrilin.api.base", it.url) }
    }
    val update: UpdateStub by lazy {
        UpdateStub().start().also { System.setProperty("fenrilin.update.url", it.url) }
    }
    val anthropic: AnthropicStub by lazy {
        AnthropicStub().start().also { System.setProperty("fenrilin.anthropic.url", it.url) }
    }

    /** Starts every stand-in; call first in each test (and in the start command). */
    fun start() {
        stayPuller; gitHub; update; anthropic
    }
}
