/* Stand-in for the Anthropic server (see README): filled in by its issue. */
package stubs

class AnthropicStub {
    val server = StubServer()
    val url: String get() = server.url

    fun start(): AnthropicStub {
        server.start()
        return this
    }
}
