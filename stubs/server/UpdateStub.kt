/* Stand-in for the Update server (see README): filled in by its issue. */
package stubs

class UpdateStub {
    val server = StubServer()
    val url: String get() = server.url

    fun start(): UpdateStub {
        server.start()
        return this
    }
}
