/* Stand-in for the GitHub server (see README): filled in by its issue. */
package stubs

class GitHubStub {
    val server = StubServer()
    val url: String get() = server.url

    fun start(): GitHubStub {
        server.start()
        return this
    }
}
